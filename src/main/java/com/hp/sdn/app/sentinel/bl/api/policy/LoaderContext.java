package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.bl.api.config.CustomListConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.VlanGroupService;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;

/**
 * What loading the inspection policies reads: schedules, custom lists and VLAN groups.
 */
public interface LoaderContext {

    /** The schedule of that id, or null. */
    ScheduleInfo findById(String id);

    CustomListConfigService clcSvc();

    VlanGroupService vgSvc();
}

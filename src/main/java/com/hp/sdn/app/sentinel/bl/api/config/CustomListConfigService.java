package com.hp.sdn.app.sentinel.bl.api.config;

import com.hp.sdn.app.sentinel.model.CustomListMetaData;
import com.hp.util.tuple.Pair;

import java.util.List;
import java.util.Set;

/**
 * Custom lists of domains (black, grey, white and priority white lists); each domain carries its
 * on/off status.
 */
public interface CustomListConfigService {

    void addCustomList(CustomListMetaData customList, List<Pair<String, Boolean>> domainList);

    void updateCustomList(CustomListMetaData customList, List<Pair<String, Boolean>> domainsAdded,
                          List<Pair<String, Boolean>> domainsDeleted);

    void deleteCustomList(String id);

    List<CustomListMetaData> loadAllMetaData();

    CustomListMetaData getMetaData(String id);

    List<Pair<String, Boolean>> getDomains(String id);

    Set<String> getAllActiveDomains(String id);
}

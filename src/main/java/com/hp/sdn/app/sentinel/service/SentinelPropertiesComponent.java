/*
 * Declares the report.cache.limit property with a default of 10 in the component metadata. It
 * keeps the received OSGi property map in one OSGiProperties object. Callers in this package feed
 * that object through setProperties and updateProperties, and getProperties hands it out.
 */
package com.hp.sdn.app.sentinel.service;

import com.hp.sdn.app.sentinel.config.OSGiProperties;

import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;

@Component(metatype = true)
@Properties({
@Property(name="report.cache.limit", intValue=10 ,
        description = "Maximum number of reports to cache. Default is 10; minimum of 1." )
                })
public abstract class SentinelPropertiesComponent
{
    // One instance for the component's life; getProperties returns this object itself, not a copy.
    protected final OSGiProperties osgiProps = new OSGiProperties();

    final void setProperties(Map<String, Object> props) {
    	this.osgiProps.setProperties(props);
    }

    final void updateProperties(Map<String, Object> props) {
    	this.osgiProps.updateProperties(props);
    }

    public final OSGiProperties getProperties() {
        return this.osgiProps;
    }
}

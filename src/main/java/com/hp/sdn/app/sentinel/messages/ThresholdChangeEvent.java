package com.hp.sdn.app.sentinel.messages;

import com.hp.sdn.app.sentinel.model.ThresholdConfig;
import com.hp.sdn.app.sentinel.model.ThresholdType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Posted when a threshold policy changes; carries the configuration of every threshold type.
 */
public class ThresholdChangeEvent {

    private final EnumMap<ThresholdType, ThresholdConfig> payload;

    public ThresholdChangeEvent(EnumMap<ThresholdType, ThresholdConfig> payload) {
        this.payload = payload;
    }

    public Map<ThresholdType, ThresholdConfig> payload() {
        return payload;
    }
}

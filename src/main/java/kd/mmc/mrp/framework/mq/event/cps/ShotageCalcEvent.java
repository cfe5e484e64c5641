/*
 * Marks a shortage calculation message; beyond its own type it adds nothing to MRPEvent.
 */
package kd.mmc.mrp.framework.mq.event.cps;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

/** The shortage calculation's event. */
public class ShotageCalcEvent extends MRPEvent {
    private static final long serialVersionUID = 1L;

    public ShotageCalcEvent(String mrpContextId, String eventManagerId) {
        super(mrpContextId, eventManagerId);
    }
}

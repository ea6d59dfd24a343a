// Stand-in for the host platform's class z9.om.evt.EvtModifier.
package z9.om.evt;

public enum EvtModifier { DURESS, USED_CARD, INACCURATE_HW_TIME }

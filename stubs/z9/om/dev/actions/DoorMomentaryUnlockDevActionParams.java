// Stand-in for the host platform's class z9.om.dev.actions.DoorMomentaryUnlockDevActionParams.
package z9.om.dev.actions;

public class DoorMomentaryUnlockDevActionParams {
}

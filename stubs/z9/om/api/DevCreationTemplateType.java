// Stand-in for the host platform's class z9.om.api.DevCreationTemplateType.
package z9.om.api;

public enum DevCreationTemplateType { DOOR_ZK_OMNI, IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER }

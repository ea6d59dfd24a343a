// Stand-in for the host platform's class z9.om.ObjPropertyAuto.
package z9.om;

public class ObjPropertyAuto {
    public static class Door {
        public static final ObjProperty devPlatform = new ObjProperty("devPlatform");
        public static final ObjProperty enabled = new ObjProperty("enabled");
    }
    public static class Controller {
        public static final ObjProperty devMod = new ObjProperty("devMod");
    }
    public static class Cred {
        public static final ObjProperty cardPin = new ObjProperty("cardPin");
    }
    public static class CardPin {
        public static final ObjProperty credNum = new ObjProperty("credNum");
    }
}

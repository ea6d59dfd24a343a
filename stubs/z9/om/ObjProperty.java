// Stand-in for the host platform's class z9.om.ObjProperty.
package z9.om;

public class ObjProperty {
    private final String propertyName;

    public ObjProperty(String propertyName) { this.propertyName = propertyName; }
    public String getPropertyName() { return propertyName; }
}

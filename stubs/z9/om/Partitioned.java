// Stand-in for the host platform's class z9.om.Partitioned.
package z9.om;

public interface Partitioned {
    Partition getPartition();
}

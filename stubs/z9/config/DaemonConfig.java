// Stand-in for the host platform's class z9.config.DaemonConfig.
package z9.config;

public class DaemonConfig {
    private ZkOmniDriverConfig zkOmniDriverConfig;
    private SoftwareUpdateConfig softwareUpdateConfig;
    private String jdbcUrl;
    private String initSqlFile;
    private String nodeName;

    public ZkOmniDriverConfig getZkOmniDriverConfig() { return zkOmniDriverConfig; }
    public void setZkOmniDriverConfig(ZkOmniDriverConfig zkOmniDriverConfig) { this.zkOmniDriverConfig = zkOmniDriverConfig; }
    public SoftwareUpdateConfig getSoftwareUpdateConfig() { return softwareUpdateConfig; }
    public void setSoftwareUpdateConfig(SoftwareUpdateConfig softwareUpdateConfig) { this.softwareUpdateConfig = softwareUpdateConfig; }
    public String getJdbcUrl() { return jdbcUrl; }
    public void setJdbcUrl(String jdbcUrl) { this.jdbcUrl = jdbcUrl; }
    public String getInitSqlFile() { return initSqlFile; }
    public void setInitSqlFile(String initSqlFile) { this.initSqlFile = initSqlFile; }
    public String getNodeName() { return nodeName; }
    public void setNodeName(String nodeName) { this.nodeName = nodeName; }
}

// Stand-in for the host platform's class z9.config.ZkOmniDriverConfig.
package z9.config;

public class ZkOmniDriverConfig {
    private WebServerConfig webServerConfig = new WebServerConfig();
    private Integer numExecutorThreads;

    public WebServerConfig getWebServerConfig() { return webServerConfig; }
    public void setWebServerConfig(WebServerConfig webServerConfig) { this.webServerConfig = webServerConfig; }
    public Integer getNumExecutorThreads() { return numExecutorThreads; }
    public void setNumExecutorThreads(Integer numExecutorThreads) { this.numExecutorThreads = numExecutorThreads; }
}

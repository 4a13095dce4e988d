// Stand-in for the maker's config DB client library: configures log4j for one application.
package cgn.csta.configdbclient;

import org.apache.log4j.PropertyConfigurator;

public class Log4jLoader {
    private final String appName;

    private Log4jLoader(String appName) {
        this.appName = appName;
    }

    public static Log4jLoader getInstance(String appName) {
        return new Log4jLoader(appName);
    }

    /**
     * Reads the class-path resource <appName>.log4j.properties.
     */
    public void loadLog4jProperties() {
        PropertyConfigurator.configure(Log4jLoader.class.getResource("/" + appName + ".log4j.properties"));
    }
}

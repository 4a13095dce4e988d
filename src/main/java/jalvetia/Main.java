/*
 * main registers a shutdown hook that runs stop, then start loads logging, records the package
 * version and starts a JalveTia. stop requests a smooth stop and polls isAlive every 100 ms.
 */
package jalvetia;

import cgn.csta.configdbclient.Log4jLoader;

import org.apache.log4j.Logger;

public class Main {

    // Replaced at start by the package's specification version
    public static String VERSION="V1_R12.205.4";
    
    private static Logger logger=Logger.getLogger(Main.class);
    
    private static JalveTia jalveTia=null;
	public static void start() {
        Log4jLoader.getInstance("jalvetia").loadLog4jProperties();
	    logger.info("start entry.");
	    Package myPackage=Package.getPackage("jalvetia");
	    VERSION=myPackage.getSpecificationVersion();
	    logger.info("version: "+VERSION);
        jalveTia=new JalveTia();
	    jalveTia.start();
	    logger.info("start exit.");
    }
	public static void stop() {
		logger.info("stop entry.");
		if (jalveTia!=null)
		  jalveTia.stopSmoothly();
		// An interrupt ends the wait early; jalveTia is cleared either way, so a repeated stop
		// does nothing.
		while (jalveTia!=null && jalveTia.isAlive()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				logger.error("Stop interrupted.");
				break;
			}
		}
        jalveTia=null;
		logger.info("stop exit.");
	}

	 public static void main(String[] args){
        	Runtime.getRuntime().addShutdownHook(new Thread(Main::stop));
        	start();
	 }
}

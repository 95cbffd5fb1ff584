/*
 * Checks the message type configuration from the command line. For each message type it prints the
 * name and description, whether the work and archive directories exist, and whether the pipeline
 * class can be created. Logging is first set up from a properties file in the working directory.
 */
package nl.veltetra.roe.api;

import java.io.File;

import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.knowledgeplaza.util.JdbcUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

public class CheckConfig {

	public static void main(String[] args) {
		configureLog4j();

		XamWrapper lXam = new XamWrapper();
		System.out.println ( "Message directory checker" );
		
		JdbcUtil.JdbcList lMsgs;
		try {
			lMsgs = lXam.getMessageTypes();
			
			for (int i = 0; i<lMsgs.size(); i++) {
				 JdbcUtil.JdbcMap lMsg = lMsgs.getRecord(i);
				 
				 File lWork = new File(lMsg.getString("workdir"));
				 File lArch = new File(lMsg.getString("archivedir"));
				 
				 System.out.println(lMsg.getString("int_name") + " - " + lMsg.getString("description"));
				 System.out.println("- workdir: " + lMsg.getString("workdir") + " -> exists: " + lWork.exists());
				 System.out.println("- archdir: " + lMsg.getString("archivedir") + " -> exists: " + lArch.exists());
				 // A missing pipeline value skips the pipeline line entirely, while an empty value
				 // prints a note instead.
				 if (lMsg.get("pipeline") != null) {
					 String lPipelinePkg = lMsg.getString("pipeline");
					 
					 if(lPipelinePkg.isEmpty()) {
						 System.out.println("- No pipeline definition in DB");
					 } else {
						 try {
							 AbstractPipeline lPipeline = (AbstractPipeline) Class.forName(lPipelinePkg).newInstance();
							 System.out.println("- Pipeline: " + lPipelinePkg + " -> " + lPipeline.getTaskDescription());
						 } catch (InstantiationException | IllegalAccessException | ClassNotFoundException | ClassCastException e) {
							System.out.println("- Pipeline error: " + lPipelinePkg + " -> " + e.toString());
						}
					 }
					 
				 }
			}
			
		} catch (ApiException e) {
			e.printStackTrace();
		}
		
		

	}

	public static void configureLog4j() {

		// Configure log file output directory
		String logDirectoryKey = "log.output.directory";
		// The working directory is stored in this system property before the configuration
		// location is set, so the property already exists when the configuration is read.
		String logDirectoryValue = System.getProperty("user.dir");
		System.setProperty(logDirectoryKey, logDirectoryValue);

		// Configure Log4j
		LoggerContext logContext = (LoggerContext) LogManager.getContext(false);
		logContext.setConfigLocation(new File(System.getProperty("user.dir") + "/" + "log4j2.properties").toURI());

	}
	

}

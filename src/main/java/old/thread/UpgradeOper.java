/*
 * Always returns true from checkAgentVersionAndUpdate, without checking any version or updating
 * anything itself.
 */
package old.thread;

import org.apache.log4j.Logger;

public class UpgradeOper {
    static Logger logger = Logger.getLogger(UpgradeOper.class);

    public static boolean checkAgentVersionAndUpdate(){
        boolean supportUpdate = true;
        return supportUpdate;
    }
}

package com.lorvetro.nmsclient.util.log4j;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Priority;

public class MyDailyRollingFileAppender extends DailyRollingFileAppender{
	
	/**
     * This method checks whether the given <code>Priority</code> is enabled.
     */  
    public boolean isAsSevereAsThreshold(Priority priority) {
         // Only an exact match to the threshold passes, so this appender logs one level, not that
         // level and everything more severe; without a threshold every level passes.
         return(this.getThreshold() == null || this.getThreshold().equals(priority));
    }

}

package com.lorvetro.nmsclient.util.log4j;

import org.apache.log4j.Priority;
import org.apache.log4j.RollingFileAppender;

public class MyRollingFileAppender extends RollingFileAppender{
	/**
     * This method checks whether the given <code>Priority</code> is enabled.
     */  
    public boolean isAsSevereAsThreshold(Priority priority) {
         // Exact equality with the threshold, unlike the base class: only events at exactly that
         // level are written (every level when no threshold is set).
         return(this.getThreshold() == null || this.getThreshold().equals(priority));
    }

}

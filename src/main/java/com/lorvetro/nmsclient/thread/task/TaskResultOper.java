/*
 * Stores task results as "$@$"-delimited ".result" files under the local result directory and
 * later uploads them to the server through SSLClient jobs submitted to the shared executor.
 * sendTaskResult builds each record with getTaskResultMsg and writes it to a timestamped file.
 * initSendAllTaskResult first re-sends leftover "taskresult*.zip" archives, then uploads pending
 * result files either one by one as text or, above a size threshold, in zip batches.
 * handerAgentUpgradeResult turns ".upgrade" files into ".result" files so the next upload pass
 * sends them. Every upload blocks on its Future, so uploads from one call run one at a time.
 */
package com.lorvetro.nmsclient.thread.task;

import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.common.VersionCfg;
import com.lorvetro.nmsclient.config.DetecConfOper;
import com.lorvetro.nmsclient.thread.socket.CommonSocket;
import com.lorvetro.nmsclient.thread.socket.SSLClient;
import com.lorvetro.nmsclient.thread.socket.ServerCollectData;
import com.lorvetro.nmsclient.util.FileUtil;
import com.lorvetro.nmsclient.util.FileWrUtil;
import com.lorvetro.nmsclient.util.Utils;
import com.lorvetro.nmsclient.util.ZipUtil;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class TaskResultOper {

    /**
     * The logger is created for DetecConfOper.class, so this class's messages are logged under
     * that category.
     */
    static Logger logger = Logger.getLogger(DetecConfOper.class);

    public static void initSendAllTaskResult(){
        // 上传任务的断点续传文件
        try {
            File taskDir = new File(Contants.localTaskPath);
            if(!taskDir.exists()){
                return;
            }
            // Archives named "taskresult…" in the task directory are batches built by an earlier
            // pass; each is re-sent with a breakpoint upload and awaited before the next.
            File[] zipArr = FileUtil.getFilesEndWith(taskDir, ".zip");
            if(zipArr !=null && zipArr.length>0){
                for(File file : zipArr){
                    // 上传断点续传的任务执行结果文件
                    if(file.getName().startsWith("taskresult")){
                        Future<?> future = Common.service.submit(
                                new SSLClient(Thread.currentThread().getName(), 
                                        "byte:bpUploadFile", new String[]{"taskresult", file.getAbsolutePath()}));
                        future.get();// 等待处理完成
                    }
                }
            }
            File resultDir = new File(getTaskResultPath());
            if(!resultDir.exists()){
                return;
            }
            File[] fileArr = FileUtil.getFilesEndWith(resultDir, ".result");
            // Only when no ".result" file is pending are cancelled and finished task futures
            // cleared from Common.
            if(fileArr == null|| fileArr.length==0){
                // 检测并处理取消和已执行的历史任务
                Common.removeCancelAndDoneTaskFuture();
                return ;
            }
            // 文件数量较少时单独上传，否则以压缩包形式上传
            if(fileArr.length <= Contants.COMMON_ZIP_MIN_SIZE){
                // Sorting by name keeps the send order stable; the text upload path below depends
                // on this order.
                fileArr = FileUtil.sortASCByFileName(fileArr);// 时间从小到大排列
                StringBuffer sb = new StringBuffer();
                for(File file : fileArr){
                    // One buffer is reused for all files, so it is cleared before each file to
                    // keep records from mixing.
                    sb.delete(0, sb.length());
                    // 避免空文件，取完后再删除
                    if(file.exists() && file.isFile()){
                        String[] resultArr = FileWrUtil.cfgFileReader(file);
                        if(resultArr !=null && resultArr.length>0){
                            for(String res : resultArr){
                                sb.append(res + ";");
                            }
                            // Lines are joined with ';' and the trailing separator is removed,
                            // e.g. lines "a" and "b" give "a;b".
                            sb.deleteCharAt(sb.length()-1);// 删除最后的分号
                            Future<?> future = Common.service.submit(
                                    new SSLClient("Upload Task Results", 
                                            "char:taskResult", sb.toString()));
                            // A file is moved to the date directory only when the server reports
                            // success; otherwise it stays and is retried on the next call.
                            String msg = (String)future.get();
                            if(Contants.isSucessByResult(msg)){
                                // 上传成功后移动结果文件
                                ServerCollectData.moveTaskResultToDateDir(file);
                            }
                        }
                        else{
                            // 文件为空也移动
                            ServerCollectData.moveTaskResultToDateDir(file);
                        }
                    }
                }
            }
            else{// 压缩上传前先握手，保证和服务器连通
                // The batch path sends nothing unless a handshake succeeds first, so no zip is
                // built while the server is unreachable.
                Future<?> serFuture = Common.service.submit(
                        new SSLClient(Thread.currentThread().getName(), 
                                "char:handshake", null));
                if(!Contants.isSucessByResult((String)serFuture.get())){
                    return;
                }
                File[] resultFiles;
                String compressFileStr = null;
                // Integer division gives the number of full batches; e.g. with a batch size of 100
                // and 250 files, two zips of 100 are built and the last 50 files stay in place for
                // a later call.
                int zipCnt = fileArr.length / Contants.COMMON_ZIP_MAX_SIZE;
                if(zipCnt >0){
                    for(int i = 0 ; i<fileArr.length / Contants.COMMON_ZIP_MAX_SIZE; i++){
                        resultFiles = new File[Contants.COMMON_ZIP_MAX_SIZE];
                        // j walks the source array from the batch start, while k fills the batch
                        // array from 0.
                        for(int j=i*Contants.COMMON_ZIP_MAX_SIZE,k = 0;j<(i+1)*Contants.COMMON_ZIP_MAX_SIZE;j++,k++){
                            resultFiles[k] = fileArr[j];
                        }
                        // 临时压缩文件
                        compressFileStr = new StringBuilder(Contants.localTaskPath).append(File.separator)
                                .append(CommonSocket.addTimeTagForFileName("taskresult", null, true))
                                .append(".zip").toString();
                        // The upload of each zip is awaited before the next is built.
                        ZipUtil.zipWithMoveFile(resultFiles, compressFileStr, true);
                        Future<?> future = Common.service.submit(
                                new SSLClient(Thread.currentThread().getName(), 
                                        "byte:bpUploadFile", new String[]{"taskresult", compressFileStr}));
                        // 等待处理完成
                        future.get();
                    }
                }
                else{
                    // 临时压缩文件
                    compressFileStr = new StringBuilder(Contants.localTaskPath).append(File.separator)
                            .append(CommonSocket.addTimeTagForFileName("taskresult", null, true))
                            .append(".zip").toString();
                    // Fewer files than one full batch are all packed into a single zip.
                    ZipUtil.zipWithMoveFile(fileArr, compressFileStr, true);
                    Future<?> future = Common.service.submit(
                            new SSLClient(Thread.currentThread().getName(), 
                                    "byte:bpUploadFile", new String[]{"taskresult", compressFileStr}));
                    // 等待处理完成
                    future.get();
                }
            }
        } catch (Exception e) {
            // Any failure, including an upload Future that throws, ends the pass; files not yet
            // moved stay for the next call.
            logger.error(new StringBuilder("Upload task result exception：")
                    .append(Utils.printExceptionStack(e)).toString());
        }
    }

    /**
     * 处理Agent更新的结果文件
     * @param isSuccess
     */
    public static void handerAgentUpgradeResult(boolean isSuccess){
        try {
            File dir = new File(getTaskResultPath());
            if(!dir.exists()){
                return;
            }
            // Every ".upgrade" file is renamed to ".result" below; only the last one in name order
            // can have its state rewritten, and only when isSuccess is true.
            File[] fileArr = FileUtil.getFilesEndWith(dir, ".upgrade");
            fileArr = FileUtil.sortASCByFileName(fileArr);
            if(fileArr!=null && fileArr.length >0){
                for(int i = 0; i < fileArr.length; i++){
                    // 将最后一个NC结果文件的状态改为0
                    if(isSuccess && i == fileArr.length -1){
                        try {
                            String[] msgs = FileWrUtil.cfgFileReader(fileArr[i]);
                            if(msgs != null && msgs.length > 0){
                                // msgs[0] = taskId$@$...$@$state$@$desc
                                int descIndex = msgs[0].lastIndexOf("$@$");
                                // With msgs[0] = "7$@$…$@$5$@$fail", descIndex is the last
                                // separator and stateIndex the one before it. The rebuilt line
                                // keeps "7$@$…", then sets the state to RESULT_OK and the
                                // description to the restart key.
                                int stateIndex = msgs[0].substring(0, descIndex).lastIndexOf("$@$");
                                msgs[0] = new StringBuilder(msgs[0].substring(0, stateIndex))
                                        .append("$@$")
                                        .append(AgentCommand.RESULT_OK)
                                        .append("$@$")
                                        .append("i18n_client.TaskResultOper.restart_n81i").toString();
                                // 将状态改为0
                                FileWrUtil.cfgFilePrinter(fileArr[i], Contants.charset, msgs);
                                // 将版本信息写入cfg中
                                int taskIdIndex = msgs[0].indexOf("$@$");
                                // The task id is the text before the first separator. NA_version
                                // is raised only when that id is numerically larger, so an older
                                // upgrade never lowers it.
                                String taskId = msgs[0].substring(0, taskIdIndex);
                                // A parse error here is caught by the inner catch, so the file is
                                // still renamed below.
                                Long curVer = Long.parseLong(VersionCfg.getValue("NA_version"));
                                if(curVer<Long.parseLong(taskId.trim())){
                                    VersionCfg.setValue("NA_version", taskId);
                                    logger.info(new StringBuilder("NC更新为版本").append(taskId).toString());
                                }
                            }
                        } catch (Exception e) {
                            logger.error(new StringBuilder("Handling the exception of the NC upgrade result file：")
                                    .append(Utils.printExceptionStack(e)).toString());
                        }
                    }
                    String fileStr = fileArr[i].getAbsolutePath();
                    int index = fileStr.lastIndexOf(".upgrade");
                    fileStr = fileStr.substring(0, index);
                    // The rename keeps the base path and only swaps the suffix, e.g.
                    // ".../tasktype3_15.upgrade" becomes ".../tasktype3_15.result".
                    fileArr[i].renameTo(new File(new StringBuilder(fileStr).append(".result").toString()));
                }
            }
        } catch (Exception e) {
            logger.error(new StringBuilder("Handling the exception of the NC upgrade result file：")
                    .append(Utils.printExceptionStack(e)).toString());
        }
    }

    /**
     * Writes a result file and does not upload it; initSendAllTaskResult sends it later. Errors
     * are only logged.
     */
    public static void sendTaskResult(long taskId, long taskType, long resultState, String resultDesc, String resultConfig, Date startTime, Date endTime ,boolean isServer, long isLoop){
        try {
            // 当执行失败时先等待一段时间再获取执行信息
            if(resultState > 40){
                try{
                    // For states above 40 the thread waits 50 ms before the message is built. If
                    // interrupted, it restores the interrupt flag and goes on.
                    Thread.sleep(50L);
                }
                catch(InterruptedException e){ Thread.currentThread().interrupt(); }
            }
            String msg = getTaskResultMsg(taskId, taskType, resultState, resultDesc, resultConfig, 
                    startTime, endTime, isLoop);
            // The file name carries the current millisecond, so repeated results for the same task
            // produce separate files.
            File file = new File(getTaskResultFile(taskType, taskId));
            if (!file.getParentFile().exists()) {// 路径不存在创建相应路径
                file.getParentFile().mkdirs();
            }
            FileWrUtil.cfgFilePrinter(file, Contants.charset, new String[] { msg });
        } catch (Exception e) {
            logger.error(new StringBuilder("Send task result exception：")
                    .append(Utils.printExceptionStack(e)).toString());
        }

    }

    /**
     * The field order is: task id, type, host UUID, loop flag, start and end millis, config,
     * state, description. handerAgentUpgradeResult depends on the state being second to last and
     * the id being first.
     */
    public static String getTaskResultMsg(long taskId, long taskType, Long resultState, 
            String resultDesc, String resultConfig,Date startTime, Date endTime, long isLoop){
        StringBuffer sb = new StringBuffer();
        sb.append(taskId).append("$@$");
        sb.append(taskType).append("$@$");
        sb.append(Contants.AGENT_HOST_UUID).append("$@$");
        sb.append(isLoop).append("$@$");
        sb.append(startTime.getTime()).append("$@$");
        sb.append(endTime.getTime()).append("$@$");
        sb.append(resultConfig).append("$@$");
        sb.append(resultState).append("$@$");
        sb.append(resultDesc);
        return sb.toString();
    }

    /**
     * 生成任务执行后的结果文件
     * @param taskType
     * @param taskId
     * @return
     */
    public static String getTaskResultFile(long taskType, long taskId){
        // For example, type 3 and task 15 give "<result path>/tasktype3_15_<millis>.result".
        return new StringBuilder(getTaskResultFileNoSuffix(taskType, taskId))
        .append("_").append(System.currentTimeMillis()).append(".result").toString();
    }

    public static String getAgentUpgradeResultTempFile(long taskType, long taskId){
        // Has no timestamp, so there is one ".upgrade" file per task type and id, and a later
        // write reuses the same path.
        return new StringBuilder(getTaskResultFileNoSuffix(taskType, taskId))
        .append(".upgrade").toString();
    }

    private static String getTaskResultFileNoSuffix(long taskType, long taskId){
        return new StringBuilder(getTaskResultPath()).append(File.separator).append("tasktype")
        .append(taskType).append("_").append(taskId).toString();
    }

    public static String getTaskResultPath(){
        return Contants.localTaskResultPath;
    }
}

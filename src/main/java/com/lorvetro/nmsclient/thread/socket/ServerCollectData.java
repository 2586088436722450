/*
 * Pushes locally collected data to the server over one CommonSocket in three passes: monitoring
 * CSV files, task result files, and task return records with their attached files. Each pass first
 * resends zip archives left in its staging directory by an earlier transfer that got no success
 * reply. It then either zips the new files in fixed-size groups or sends them directly, depending
 * on how many there are. Every exchange is strict request and reply, so the server must follow the
 * same message order. Sent files move into dated done folders only after the server replies
 * success; otherwise they stay for the next call.
 */
package com.lorvetro.nmsclient.thread.socket;

import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.model.ReturnFilePO;
import com.lorvetro.nmsclient.thread.task.TaskResultOper;
import com.lorvetro.nmsclient.util.DateUtil;
import com.lorvetro.nmsclient.util.FileUtil;
import com.lorvetro.nmsclient.util.FileWrUtil;
import com.lorvetro.nmsclient.util.StringUtil;
import com.lorvetro.nmsclient.util.Utils;
import com.lorvetro.nmsclient.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class ServerCollectData {

    Logger logger = Logger.getLogger(ServerCollectData.class);
    /**
     * Every method writes to and reads from this one socket in lockstep, so one extra or missing
     * receiveMessageByChar shifts every later reply out of step.
     */
    private CommonSocket socket; // 通讯的SOCKET

    public ServerCollectData(CommonSocket socket) {
        this.socket = socket;
    }

    /**
     * 用于发送服务器向客户端采集的数据
     */
    public void sendData(){
        logger.debug("传送数据开始 ~~~~~~~");
        // An exception in any step skips the remaining steps and the closing "end" message. It is
        // only logged, so the caller sees a normal return.
        try{
            // 传送监测数据
            handleDetectData();
            // 传送任务结果
            handleTaskResult();
            // 传送回传文件
            handleTaskReturnFile();
            // 再次传送任务结果
            handleTaskResult();
            // 所有发送完成，返回End
            socket.sendMessageByChar("end");
        }catch(Exception e){
            logger.error("Transmits data anomalies："+Utils.printExceptionStack(e));
        }
        logger.debug("传送数据结束 ~~~~~~~");
    }

    /**
     * 传送测试数据任务
     * @throws Exception
     */
    private void handleDetectData() throws Exception{
        logger.debug("传送监测数据开始 ~~~~~~~");
        long startTime = System.currentTimeMillis();
        File parDir = new File(Contants.localDataCollection);
        // Without the collection directory the method returns here, so no new CSV data is sent
        // either.
        if(!parDir.exists()){ return; }
        List<File> fileList = new LinkedList<File>();
        // Archives whose names start with detectdata carry the tag compressAndSendDetecData uses
        // for its zips, so unconfirmed ones are resent before any new data is packed.
        File[] fileArr = FileUtil.getFilesEndWith(parDir, ".zip");
        if(fileArr!=null && fileArr.length>0){
            for(File file : fileArr){
                if(file.getName().startsWith("detectdata")){
                    fileList.add(file);
                }
            }
        }
        if(fileList.size()>0){
            // 存在未完成的测试数据传送任务
            sendZipFile(fileList, "zipDetectData");
        }
        File dataDir = new File(Contants.localDataFilePath);
        if(!dataDir.exists()){
            logger.warn("Data directory“" + dataDir.getAbsolutePath() + "”Non-existent！！！");
            logger.debug("传送监测数据结束 ~~~~~~~");
            return ;
        }
        long total = 0;
        // 文件大小为0的，先移动到错误目录
        List<File> allFiles = new ArrayList<File>();
        File[] dataDirs = FileUtil.getDirectoryArray(dataDir);
        // allFiles receives only the non-empty CSV files, while the return value counts every CSV
        // found, so the difference is the number of empty files moved to the error directory.
        total = handleNullDataFile(allFiles, dataDirs);
        logger.info("本次收集监测数据文件总数：" + total + ", 正常数据：" + allFiles.size()
                + ", 空数据：" + (total-allFiles.size()));
        total = allFiles.size(); // 更新测试数据的总数
        // Above the zip minimum the files are zipped. At or below it, but above zero, they go out
        // as one unzipped CSV batch.
        if(total > Contants.COMMON_ZIP_MIN_SIZE){
            // 测试数据超过打包下限则打成压缩包传送，达到单包上限时分组传送
            long zipCnt = total/Contants.COMMON_ZIP_MAX_SIZE;
            if(zipCnt > 0){
                // 分组传输
                for(int i=0;i<total/Contants.COMMON_ZIP_MAX_SIZE;i++){
                    File[] dataFiles = new File[Contants.COMMON_ZIP_MAX_SIZE];
                    int start = i*Contants.COMMON_ZIP_MAX_SIZE;
                    int end = (i+1)*Contants.COMMON_ZIP_MAX_SIZE;
                    // j walks the slice of allFiles for group i, while k fills the group array
                    // from 0.
                    for(int j=start,k=0;j<end;j++,k++){
                        dataFiles[k] = allFiles.get(j);
                    }
                    compressAndSendDetecData(dataFiles);
                }
            } else {
                // 单批次传输
                compressAndSendDetecData(allFiles.toArray(new File[allFiles.size()]));
            }
            logger.info("本次收集将所有监测数据打包传送，监测数据总数：" + total + "，用时："
                    + (System.currentTimeMillis()-startTime) + "ms");
        } else if(total > 0){
            // 发送未打包测试数据
            sendCSVData(dataDir, allFiles);
            logger.info("本次收集传送监测数据总数：" + total + "，用时："
                    + (System.currentTimeMillis()-startTime) + "ms");
        } else{
            logger.info("本次收集未传送监测数据");
        }
        logger.debug("传送监测数据结束 ~~~~~~~");
    }

    /**
     * 传送任务结果
     */
    private void handleTaskResult() throws Exception{
        logger.debug("传送任务结果开始 ~~~~~~~");
        long startTime = System.currentTimeMillis();
        File taskDir = new File(Contants.localTaskPath);
        // If the task directory is missing, neither unconfirmed zips nor new result files are
        // sent.
        if(!taskDir.exists()){ return; }
        List<File> fileList = new LinkedList<File>();
        File[] zipArr = FileUtil.getFilesEndWith(taskDir, ".zip");
        if(zipArr!=null && zipArr.length>0){
            for(File file : zipArr){
                if(file.getName().startsWith("taskresult")){
                    fileList.add(file);
                }
            }
        }
        if(fileList.size()>0){
            // 存在未完成的任务结果传送任务
            sendZipFile(fileList, "zipTaskResult");
        }
        File resultDir = new File(TaskResultOper.getTaskResultPath());
        if(!resultDir.exists()){ return; }
        File[] fileArr = FileUtil.getFilesEndWith(resultDir, ".result");
        // The same thresholds as for monitoring data apply here, but they count every .result
        // file, with no removal of empty files first.
        if(fileArr.length > Contants.COMMON_ZIP_MIN_SIZE){
            // 结果文件超过打包下限则打成压缩包传送，达到单包上限时分组传送
            int zipCnt = fileArr.length/Contants.COMMON_ZIP_MAX_SIZE;
            // Integer division: with a group size of 100 and 230 files, two zips are sent and 30
            // files remain for the next call.
            if(zipCnt > 0){
                // 分组传输
                for(int i=0;i<fileArr.length/Contants.COMMON_ZIP_MAX_SIZE;i++){
                    File[] resultFiles = new File[Contants.COMMON_ZIP_MAX_SIZE];
                    int start = i*Contants.COMMON_ZIP_MAX_SIZE;
                    int end = (i+1)*Contants.COMMON_ZIP_MAX_SIZE;
                    for(int j=start,k=0;j<end;j++,k++){
                        resultFiles[k] = fileArr[j];
                    }
                    compressAndSendTaskResult(resultFiles);
                }
            } else {
                // 单批次传输
                compressAndSendTaskResult(fileArr);
            }
            logger.info("本次收集将所有任务结果打包传送，任务结果总数："
                    + fileArr.length + "，用时：" + (System.currentTimeMillis()-startTime) + "ms");
        } else if(fileArr.length > 0){
            // 发送单个任务结果
            sendTaskResult(fileArr);
            logger.info("本次收集传送任务结果总数：" + fileArr.length + "，用时："
                    + (System.currentTimeMillis()-startTime) + "ms");
        } else {
            logger.info("本次收集未传送任务结果");
        }
        logger.debug("传送任务结果结束 ~~~~~~~");
    }

    /**
     * 传送回传文件
     */
    private void handleTaskReturnFile() throws Exception{
        logger.debug("传送回传文件开始 ~~~~~~~");
        long startTime = System.currentTimeMillis();
        File taskDir = new File(Contants.localTaskPath);
        if(!taskDir.exists()){ return; }
        List<File> fileList = new LinkedList<File>();
        File[] zipArr = FileUtil.getFilesEndWith(taskDir, ".zip");
        if(zipArr!=null && zipArr.length>0){
            for(File file : zipArr){
                if(file.getName().startsWith("taskreturn")){
                    fileList.add(file);
                }
            }
        }
        if(fileList.size()>0){
            // 存在未完成的任务回传文件传送任务
            sendZipFile(fileList, "zipTaskReturn");
        }
        File returnDir = new File(Contants.localTaskReturnPath);
        if(!returnDir.exists()){ return; }
        File[] fileArr = FileUtil.getFilesEndWith(returnDir, ".return");
        // Without pending records the method ends here, so the else branch below that logs nothing
        // sent is not reached.
        if(fileArr == null || fileArr.length == 0){ return; }
        // 传送策略只有两个：一是回传文件大于最大回传文件数量时打包传送，
        // 二是直接以文件流的方式传送回传文件，不进行打包。
        if(fileArr.length > Contants.COMMON_MAX_RETURN_CNT){
            String compressFileStr = Contants.localTaskPath + File.separator
                    + CommonSocket.addTimeTagForFileName("taskreturn", null, true)
                    + ".zip";
            // This zips every entry the return directory lists, not only the .return records
            // counted above, so the attached return files go into the same archive.
            ZipUtil.zipWithMoveFile(returnDir.listFiles(), compressFileStr, false);
            sendZipFile(new File(compressFileStr), "zipTaskReturn");
            logger.info("本次收集将所有任务回传文件打包传送，回传文件总数："
                    + fileArr.length + "，用时：" + (System.currentTimeMillis()-startTime) + "ms");
        } else if(fileArr.length>0){
            sendTaskReturn(fileArr);
            logger.info("本次收集传送任务回传总数：" + fileArr.length + "，用时："
                    + (System.currentTimeMillis()-startTime) + "ms");
        } else{
            logger.info("本次收集未传送任务回传文件");
        }
        logger.debug("传送回传文件结束 ~~~~~~~");
    }

    /**
     * 处理空文件，区分正常和错误文件，错误文件需要移走
     */
    private long handleNullDataFile(List<File> allFiles, File[] dataDirs) throws Exception{
        // This counts every .csv file found, including empty ones, which do not go into allFiles.
        long total = 0L;
        for(File dir : dataDirs){
            File[] csvFiles = FileUtil.getFilesEndWith(dir, ".csv");
            if(csvFiles == null || csvFiles.length == 0){
                continue;
            }
            // Sorting runs per directory, oldest first, so allFiles is ordered by directory in
            // dataDirs order and by age within each directory.
            csvFiles = FileUtil.sortASCByModify(csvFiles);
            total += csvFiles.length;
            for(File file : csvFiles){
                if(file.length() > 0){
                    allFiles.add(file);
                } else {
                    // 文件大小为0的，先移动到错误目录
                    String dirTime = DateUtil.getStingDate(DateUtil.YYYYMMDD, new Date(file.lastModified()));
                    String newDir = Contants.localDataErrorPath  + File.separator + file.getParentFile().getName()
                            + File.separator + dirTime;
                    FileUtil.moveFile(file, newDir, true);
                }
            }
        }
        return total;
    }

    /**
     * 压缩并传送监测数据
     */
    private void compressAndSendDetecData(File[] dataFiles) throws Exception{
        // The archive is built in the collection directory under the detectdata tag, the same
        // place and prefix handleDetectData scans for unconfirmed archives.
        String compressFileStr = Contants.localDataCollection + File.separator
                + CommonSocket.addTimeTagForFileName("detectdata", null, true)
                + ".zip";
        ZipUtil.zipWithMoveFile(dataFiles, compressFileStr, true);
        sendZipFile(new File(compressFileStr), "zipDetectData");
    }

    /**
     * 压缩并传送任务结果
     */
    private void compressAndSendTaskResult(File[] resultFiles) throws Exception{
        // The archive is built in the task directory under the taskresult tag, which
        // handleTaskResult scans for leftover archives.
        String compressFileStr = Contants.localTaskPath + File.separator
                + CommonSocket.addTimeTagForFileName("taskresult", null, true)
                + ".zip";
        ZipUtil.zipWithMoveFile(resultFiles, compressFileStr, true);
        sendZipFile(new File(compressFileStr), "zipTaskResult");
    }

    /**
     * 压缩并传送任务回传文件
     */
    private void compressAndSendTaskReturn(File[] returnFiles) throws Exception{
        // The archive is built in the task directory under the taskreturn tag, the location and
        // prefix handleTaskReturnFile checks for unconfirmed return archives.
        String compressFileStr = Contants.localTaskPath + File.separator
                + CommonSocket.addTimeTagForFileName("taskreturn", null, true)
                + ".zip";
        ZipUtil.zipWithMoveFile(returnFiles, compressFileStr, false);
        sendZipFile(new File(compressFileStr), "zipTaskReturn");
    }

    /**
     * 发送打包的文件，监测数据、任务结果、任务回传文件都可打包传送
     * @param file 待传送的文件
     * @param dataType 传送的数据类型：zipDetectData、zipTaskResult、zipTaskReturn
     */
    private void sendZipFile(File file, String dataType) throws Exception{
        // The exchange runs in this order: data type, reply, file name, reply, file body, result.
        // Each reply must be read before the next send.
        socket.sendMessageByChar(dataType);
        socket.receiveMessageByChar();// 接收服务器的确认消息
        socket.sendMessageByChar(file.getName());
        socket.receiveMessageByChar();// 接收服务器的文件名接受情况消息
        // 传送文件
        socket.bpSendFile(file.getAbsolutePath());
        String result = socket.receiveMessageByChar();// 获取传送结果
        // Any reply other than success leaves the archive where it is. The next call's prefix scan
        // then finds it and sends it again.
        if("success".equalsIgnoreCase(result)){
            // 按照数据类型，移动压缩包
            if("zipDetectData".equalsIgnoreCase(dataType)){
                FileUtil.moveFile(file, Contants.localDataDonePath, true);
            } else if("zipTaskResult".equalsIgnoreCase(dataType)){
                // Result and return archives share one done directory. Only monitoring-data
                // archives go to the data done path.
                FileUtil.moveFile(file, Contants.localTaskDonePath, true);
            } else if("zipTaskReturn".equalsIgnoreCase(dataType)){
                FileUtil.moveFile(file, Contants.localTaskDonePath, true);
            }
        }
    }

    /**
     * 发送多个文件时
     * @param fileList 待传送的文件
     * @param dataType 传送的数据类型：zipDetectData、zipTaskResult、zipTaskReturn 
     */
    private void sendZipFile(List<File> fileList, String dataType) throws Exception{
        // Archives are sent one after another. A non-success reply only leaves that archive in
        // place, but an exception stops the remaining ones.
        for(File file : fileList){
            sendZipFile(file, dataType);
        }
    }

    /**
     * 用于发送CSV格式的检测数据
     */
    private void sendCSVData(File dataDir, List<File> allFiles) throws Exception{
        socket.sendMessageByChar("csvDetectData");
        socket.receiveMessageByChar();
        // 发送文件
        socket.sendFileByBath(dataDir.getAbsoluteFile().getParent(), allFiles);
        String result = socket.receiveMessageByChar();// 获取传送结果
        // On any other reply the CSV files stay in their data folders and are collected again on
        // the next call.
        if("success".equalsIgnoreCase(result)){
            // 传输成功，移动到日期目录
            moveDetecDataToDateDir(allFiles.toArray(new File[allFiles.size()]));
        }
    }

    /**
     * 传送普通文件类型的任务结果
     */
    private void sendTaskResult(File[] fileArr) throws Exception{
        // 按照文件名排序
        fileArr = FileUtil.sortASCByFileName(fileArr);
        // Each readable result file adds one string to the list, which is sent as a single object.
        List<String> results = new LinkedList<String>();
        StringBuffer sb = new StringBuffer();
        for(File file : fileArr){
            // The buffer is reused, so it is cleared before each file.
            sb.delete(0, sb.length());
            if(!file.exists() || !file.isFile()){ continue; }
            String[] resultArr = FileWrUtil.cfgFileReader(file);// 使用普通IO
            if(resultArr == null || resultArr.length <= 0){ continue; }
            for(String res : resultArr){
                sb.append(res + ";");// 各项以分号分隔
            }
            // This drops the trailing separator, so lines a and b become "a;b". The buffer is
            // never empty here because of the length check above.
            sb.deleteCharAt(sb.length()-1);
            results.add(sb.toString());
        }
        logger.debug("sendTaskResult-->" + Arrays.toString(results.toArray()));
        // The exchange runs in this order: message type, reply, serialized list, result.
        socket.sendMessageByChar("objTaskResult");
        socket.receiveMessageByChar();// 接收服务器的确认消息
        socket.sendObject(results);// 发送所有的结果集合
        String result = socket.receiveMessageByChar();// 获取传送结果
        // The whole sorted array is moved, including files skipped above for having no readable
        // lines.
        if("success".equalsIgnoreCase(result)){
            // 移动对应的结果到已完成路径下
            moveTaskResultToDateDir(fileArr);
        }
    }

    /**
     * 传送所有文件类型的任务回传信息
     */
    private void sendTaskReturn(File[] fileArr) throws Exception{
        // 按照最后修改时间顺序(从早到晚)
        fileArr = FileUtil.sortASCByModify(fileArr);
        // Records are handled one at a time, each with its own socket exchange, so one unconfirmed
        // record does not stop later ones.
        for(File file : fileArr){
            if(!file.exists() || !file.isFile()){ continue; }
            String[] resultArr = FileWrUtil.cfgFileReader(file);// 使用普通IO
            if(resultArr == null || resultArr.length <= 0){ continue; }
            // Only the first line of the record is parsed, as a JSON object mapped onto
            // ReturnFilePO.
            JSONObject jsonObject = JSONObject.fromObject(resultArr[0]);
            ReturnFilePO rfPo = (ReturnFilePO)JSONObject.toBean(jsonObject, ReturnFilePO.class);
            // A record with neither a return file name nor a description is deleted without being
            // sent.
            if(StringUtil.isEmpty(rfPo.getReturnFileName()) && StringUtil.isEmpty(rfPo.getResDesc())){
                logger.warn("No return file, no return");
                FileUtil.delDir(file);
                continue;
            }
            StringBuffer sb = new StringBuffer();
            if(rfPo.getResDesc() != null){
                sb.append(rfPo.getResDesc());
            }
            boolean success = false;
            // The file branch sends in this order: type, reply, task message, reply, file name,
            // reply, file body, result.
            if(rfPo.getReturnFileName() != null && rfPo.getReturnFileName().trim().length()>0){
                // 先传送任务信息，再传送回传文件
                socket.sendMessageByChar("fileTaskReturn");
                socket.receiveMessageByChar();
                socket.sendMessageByChar(TaskResultOper.getTaskResultMsg(rfPo.getTaskId(), rfPo.getTaskType(),
                        null, null, null, rfPo.getStartTime(), rfPo.getEndTime(), rfPo.getIsLoop()));
                socket.receiveMessageByChar();
                // 传送回传文件名
                socket.sendMessageByChar(rfPo.getReturnFileName());
                socket.receiveMessageByChar();
                // 传送文件
                socket.bpSendFile(Contants.localTaskReturnPath + File.separator
                        + rfPo.getReturnFileName());
                success = "success".equalsIgnoreCase(socket.receiveMessageByChar());
                // The key is appended whatever the reply is, but the description is only used when
                // success is true.
                sb.append("i18n_client.ServerCollectData.transFile_n81i");// 传送文件成功
            } else {
                // A record with only a description counts as sent without any socket exchange in
                // this method.
                success = true;
            }
            // The task result is reported only after the server confirms the return file. The record
            // and its file are then moved; otherwise both stay for the next collection.
            if(success){
                // 回传文件传送结束后， 再回传任务结果
                TaskResultOper.sendTaskResult(rfPo.getTaskId(), rfPo.getTaskType(), rfPo.getState(),
                        sb.toString(), "", rfPo.getStartTime(), rfPo.getEndTime(), false, rfPo.getIsLoop());
                // 按照日期移动回传文件
                moveTaskReturnToDateDir(file, rfPo.getReturnFileName());
            }
        }
    }

    /**
     * 将传送成功的任务结果转移到日期存放目录
     */
    public static void moveTaskResultToDateDir(File...fileArr){
        // A null or empty argument does nothing.
        if(fileArr == null || fileArr.length == 0){ return; }
        for(File file : fileArr){
            // 将完成的结果文件转移到已完成目录下
            String dirTime = DateUtil.getStingDate(DateUtil.YYYYMMDD, new Date(file.lastModified()));
            String newDir = "";
            // A result file of zero bytes goes to the task error path instead of the done path.
            // Both paths are bucketed by parent folder name and modification day.
            if(file.length() > 0){
                newDir = Contants.localTaskDonePath + File.separator + file.getParentFile().getName()
                        + File.separator + dirTime;
            } else {
                newDir = Contants.localTaskErrorPath + File.separator + file.getParentFile().getName()
                        + File.separator + dirTime;
            }
            FileUtil.moveFile(file, newDir, true);
        }
    }

    /**
     * 将传送成功的任务回传信息及回传文件转移到日期存放目录
     */
    public static void moveTaskReturnToDateDir(File file, String returnFileName){
        // 按照日期移动回传文件
        String dirTime = DateUtil.getStingDate(DateUtil.YYYYMMDD, new Date(file.lastModified()));
        // The record and its return file share this target, derived from the record's folder and
        // last-modified day, so they end up side by side.
        String newDir = Contants.localTaskDonePath + File.separator + file.getParentFile().getName()
                + File.separator + dirTime;
        FileUtil.moveFile(file, newDir, true);
        // A null or empty name means there is no attached file, so only the record is moved.
        if(returnFileName != null && !"".equals(returnFileName)){
            // 按照日期转移文件
            File curReturnFile = new File(Contants.localTaskReturnPath
                    + File.separator + returnFileName);
            FileUtil.moveFile(curReturnFile, newDir, true);
        }
    }

    /**
     * 将传送成功的普通采集数据移动到日期存放目录
     */
    public static void moveDetecDataToDateDir(File...allFiles){
        // A null or empty argument does nothing.
        if(allFiles == null || allFiles.length == 0){ return; }
        for(File file : allFiles){
            // 按照日期转移文件
            String dirTime = DateUtil.getStingDate(DateUtil.YYYYMMDD, new Date(file.lastModified()));
            String newDir = "";
            // Files that became empty go to the data error path, and non-empty ones to the done
            // path. Both use parent folder name and modification day.
            if(file.length() > 0){
                newDir = Contants.localDataDonePath + File.separator + file.getParentFile().getName()
                        + File.separator + dirTime;
            } else {
                newDir = Contants.localDataErrorPath + File.separator + file.getParentFile().getName()
                        + File.separator + dirTime;
            }
            FileUtil.moveFile(file, newDir, true);
        }
    }
}

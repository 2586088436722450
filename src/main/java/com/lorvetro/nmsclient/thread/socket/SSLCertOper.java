/*
 * Builds a TLS context from the JCEKS key store and trust store named in Contants. It also drives
 * the keytool command line to create a key pair and export its certificate, import a certificate
 * into a trust store, and delete an alias. Each keytool method starts the process with
 * Runtime.exec, settles its standard input and echoes its standard output to the console. Its
 * return value depends only on whether starting or reading the process threw an IOException. main
 * chains these calls to build matching server and client stores whose certificates are imported
 * into each other's trust stores.
 */
package com.lorvetro.nmsclient.thread.socket;

import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.util.DateUtil;
import com.lorvetro.nmsclient.util.Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

public class SSLCertOper {
    static Logger logger = Logger.getLogger(SSLCertOper.class);
    /**
     * 验证服务端请求
     * @throws Exception
     */
    public static SSLContext getSSLContext() throws Exception {
        // The key store is opened with the store password, but its private key is unlocked with
        // the separate private-key password. The trust store reuses the store password. Any load
        // or init failure propagates to the caller.
        SSLContext ctx = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        KeyStore ks = KeyStore.getInstance("JCEKS");
        try (FileInputStream in = new FileInputStream(Contants.SSL_KEY_STORE)) {
            ks.load(in,Contants.SSL_KEY_STORE_PASS.toCharArray());
        }
        kmf.init(ks, Contants.SSL_KEY_PRIVATE_PASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        KeyStore tks = KeyStore.getInstance("JCEKS");
        try (FileInputStream in = new FileInputStream(Contants.SSL_TRUST_KEY_STORE)) {
            tks.load(in, Contants.SSL_KEY_STORE_PASS.toCharArray());        
        }
        tmf.init(tks);
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
        logger.debug("load keystore success.");
        return ctx;
    }
    /**
     * 创建秘钥库和证书
     * @param aliasName 别名
     * @param storePath 秘钥库路径
     * @param localIp 本机IP
     * @param keyPass 秘钥密码
     * @param storePass 秘钥库密码
     * @param certName 证书路径
     */
    public static String createKeyAndCert(String aliasName,String storePath,String localIp,String keyPass,String storePass,String certName){
        // The export step reads the key pair that the genkey step wrote under the same alias and
        // store, so the two commands must run in this order. On success the caller's certName is
        // returned unchanged, and on an IOException the method returns null.
        BufferedReader bReader=null;
        Process process=null;
        try {
            // 创建秘钥和库文件
            process=Runtime.getRuntime().exec("keytool -genkey -v -alias "+aliasName
                    +" -keyalg RSA -storetype "+"JCEKS"
                    +" -keystore "+storePath
                    +" -validity 90 -dname CN="+localIp+",OU=cn,O=cn,L=cn,ST=cn,C=cn"
                    +" -storepass "+storePass
                    +" -keypass "+keyPass);
            // Closing keytool's standard input means any prompt sees end of input instead of
            // waiting for an answer.
            OutputStream out=process.getOutputStream();
            out.close();
            bReader=new BufferedReader(new InputStreamReader(process.getInputStream()));
            InputStream errIn=process.getErrorStream();
            errIn.close();
            String line=null;
            // Reading until end of stream blocks until keytool closes its output, which holds back
            // the export until generation has finished.
            while((line=bReader.readLine())!=null){
                System.out.println(line);
            }
            // 生成.cer证
            process=Runtime.getRuntime().exec("keytool -export -alias "+ aliasName 
                    +" -storetype "+"JCEKS" 
                    +" -keystore "+ storePath 
                    +" -file "+certName
                    +" -storepass "+storePass);
            bReader=new BufferedReader(new InputStreamReader(process.getInputStream()));
            while((line=bReader.readLine())!=null){
                System.out.println(line);
            }
           return certName;
        } catch (IOException e) {
            logger.error("Create a key pair error!");
            logger.error(Utils.printExceptionStack(e));
        } finally {
            // 关闭输入流
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException e) {
                    logger.error(Utils.printExceptionStack(e));
                }
            }
        }
        return null;
    }
    /**
     * 向证书库导入可靠证书
     * @param aliasName 别名
     * @param storePath 证书库路径
     * @param certName 证书路径
     * @param storePass 证书库密码
     * @return
     */
    public static boolean importCertToStore(String aliasName,String storePath,String certName,String storePass){
        BufferedReader bReader=null;
        PrintWriter pw=null;
        try {
            Process process=Runtime.getRuntime().exec("keytool -import -v -trustcacerts -alias "+aliasName
                    +" -keystore "+storePath
                    +" -file "+certName
                    +" -storetype "+"JCEKS"
                    +" -storepass "+storePass);
            bReader=new BufferedReader(new InputStreamReader(process.getInputStream()));
            pw=new PrintWriter(process.getOutputStream()); 
            // Answers keytool's confirmation prompt for trusting the certificate; closing the
            // writer then ends the input.
            pw.write("y");
            pw.flush();
            pw.close();
            String line=null;
            while((line=bReader.readLine())!=null){
                System.out.println(line);
            }
            return true;
        } catch (IOException e) {
            logger.error("Error of importing authentication certificate!");
            logger.error(Utils.printExceptionStack(e));
        }finally {
            // 关闭输入流
            if(pw!=null){
                pw.close();
            }
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException e) {
                    logger.error(Utils.printExceptionStack(e));
                }
            }
        }
        return false;
    }
    
    /**
     * The delete command is not sent any answer: its input is flushed and closed empty. It returns
     * true unless an IOException occurs, and false otherwise.
     */
    public static boolean deleteKeyOrCertFromStore(String aliasName,String storePath,String storePass){
        BufferedReader bReader=null;
        PrintWriter pw=null;
        try {
            Process process=Runtime.getRuntime().exec("keytool -delete -v -alias "+aliasName
            +" -keystore "+storePath
            +" -storetype "+"JCEKS"
            +" -storepass "+storePass);
            bReader=new BufferedReader(new InputStreamReader(process.getInputStream()));
            pw=new PrintWriter(process.getOutputStream()); 
            pw.flush();
            pw.close();
            String line=null;
            while((line=bReader.readLine())!=null){
                System.out.println(line);
            }
            return true;
        } catch (IOException e) {
            logger.error("Delete"+storePath+"library Key"+aliasName+"make a mistake！");
            logger.error(Utils.printExceptionStack(e));
        }finally {
            // 关闭输入流
            if(pw!=null){
                pw.close();
            }
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException e) {
                    logger.error(Utils.printExceptionStack(e));
                }
            }
        }
        return false;
    }

    public static void main(String[] args) {
        //1.生成KEY 和 证书 2.导入主证书  3.导入 证书
        String newServerKeyName="serverks"+DateUtil.getCurrentDate(DateUtil.YYYYMMDD);
        String newServerKeyPsw="123456";
        String newClientkeyName="clientks"+DateUtil.getCurrentDate(DateUtil.YYYYMMDD);
        String newClientkeyPsw=Contants.SSL_KEY_PRIVATE_PASS;
        String serverCertPath=createKeyAndCert(newServerKeyName,"server_ks", "10.0.6.120", newServerKeyPsw,"server", "server.cer");
        importCertToStore(newServerKeyName, "client_ts", "server.cer",Contants.SSL_KEY_STORE_PASS);
        // The client store uses the Contants store and private-key passwords, the same pair
        // getSSLContext uses to open a key store.
        String clientCertPath=createKeyAndCert(newClientkeyName,"client_ks", "localhost", newClientkeyPsw,Contants.SSL_KEY_STORE_PASS, "client.cer");
        // Cross-trust step: the server certificate went into client_ts above, and here the client
        // certificate goes into server_ts.
        importCertToStore(newClientkeyName, "server_ts", "client.cer","server");
        System.out.println(serverCertPath);
        System.out.println(clientCertPath);
    }

}

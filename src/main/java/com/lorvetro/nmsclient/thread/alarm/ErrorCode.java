package com.lorvetro.nmsclient.thread.alarm;

/**
 * Error kinds sent by AlarmUtil.sendNMSErrorMsg; the constant name itself is the first field of
 * the message.
 */
public enum ErrorCode {
	ProcessNotExist/** 进程不存在 **/,
	MultipleProcessExist/**多进程 **/,
	ThreadRuntimeError/** 线程故障 **/,
	HandShakeError/** 握手失败 **/,
	ProtListenerError/** 端口监听失败 **/,
	DeamonNotExist/** 守护进程不存在 **/,
	SocketError/** 本端故障runtime 远端故障socket**/
}

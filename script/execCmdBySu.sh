#!/bin/bash
# 以其他用户执行命令 (ProcessUtil): execCmdBySu.sh <0|1> '<cmd>' '<user>'，密码在环境变量 EXEC_CMD_PASSWD 中(不在命令行上)
#   0: 执行命令，输出其结果，最后一行为退出码
#   1: 后台执行命令
# The agent runs as root, for which su asks no password, so EXEC_CMD_PASSWD is not used here.
if [ "$1" = "1" ]; then
	su - "$3" -c "$2" >/dev/null 2>&1 &
else
	su - "$3" -c "$2"
	echo $?
fi

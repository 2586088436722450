/*
 * Probes the host with Sigar. It test-writes a temporary file at the root of each local disk and
 * lists every network interface with its flag tests. It then prints the addresses of interfaces
 * that pass a filter, and prints speed and packet counts for names typed at the console. A Sigar
 * error on a local disk is rethrown and ends the run through the outer catch, while errors on
 * other file systems or single interfaces are skipped.
 */
package test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Scanner;

import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.NetFlags;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.NetInterfaceStat;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

public class TestNet {
	public static void main(String[] args) {
		try {
			Sigar sigar = new Sigar();
			// 磁盘
			FileSystem fslist[] = sigar.getFileSystemList();
			for (int i = 0; i < fslist.length; i++) {
				FileSystem fs = fslist[i];

				try {
					// The usage result is discarded; the call serves to raise SigarException for
					// file systems that cannot be read.
					sigar.getFileSystemUsage(fs.getDirName());
					if (fs.getType() == FileSystem.TYPE_LOCAL_DISK) {
						OutputStreamWriter fos = null;
						// The file goes directly under the mount directory, so a failure to create
						// it shows the disk root is not writable.
						File file = new File(fs.getDirName() + File.separator + "writetest.temp");
						System.out.println("-----------file path--" + file.getAbsolutePath());
						try {
							String testStr = "测试硬盘是否可写，现在开始写入文件";
							fos = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
							fos.write(testStr);
							fos.flush();
						} catch (IOException e) {
							// A write failure is only printed; the cleanup below still runs and
							// processing moves on to the next file system.
							System.out.println("测试硬盘是否可写：" + e.getMessage());
						} finally {
							if (fos != null)
								try {
									fos.close();
								} catch (IOException e) {
								}
						}

						// Deleting only when the file exists covers the case where opening it
						// failed.
						if (file.exists()) {
							file.delete();
							System.out.println("---------file delete=" + file.getAbsolutePath());
						}
					}
				} catch (SigarException e) {
					// Errors are rethrown only for local disks, which ends all remaining checks;
					// other file system types are skipped.
					if (fs.getType() == FileSystem.TYPE_LOCAL_DISK) {
						throw e;
					}
				}
			}
			// 网卡
			String[] ifNames = sigar.getNetInterfaceList();
			// With no interfaces, both listings and the console loop are skipped.
			if (ifNames.length > 0) {
				System.out.println("========= all list ==========");
				for (int i = 0; i < ifNames.length; i++) {
					String name = ifNames[i];
					try {
						NetInterfaceConfig ifconfig = sigar.getNetInterfaceConfig(name);
						System.out.println(name + "\t" + ifconfig.getType() + "\t" + ifconfig.getFlags() + "---"

								+ "((ifconfig.getFlags()&NetFlags.IFF_POINTOPOINT)>0)="
								+ ((ifconfig.getFlags() & NetFlags.IFF_POINTOPOINT) > 0) + "---"
								+ "((ifconfig.getFlags()&NetFlags.IFF_LOOPBACK)>0)="
								+ ((ifconfig.getFlags() & NetFlags.IFF_LOOPBACK) > 0) + "---"
								+ "((ifconfig.getFlags()&NetFlags.IFF_BROADCAST)<=0)="
								+ ((ifconfig.getFlags() & NetFlags.IFF_BROADCAST) <= 0) + "---"
								+ "((ifconfig.getFlags()&NetFlags.IFF_MULTICAST)<=0)="
								+ ((ifconfig.getFlags() & NetFlags.IFF_MULTICAST) <= 0) + "\t"
								+ "---((ifconfig.getFlags()&NetFlags.IFF_UP)<=0)="
								+ ((ifconfig.getFlags() & NetFlags.IFF_UP) <= 0));
					} catch (SigarException e) {
						// An interface whose config cannot be read is listed by name only.
						System.out.println(name);
						continue;
					}
				}

				System.out.println("========= net list ==========");
				for (int i = 0; i < ifNames.length; i++) {
					String name = ifNames[i];
					try {
						NetInterfaceConfig ifconfig = sigar.getNetInterfaceConfig(name);

						// Each flag is tested by masking. For example, an interface with UP,
						// BROADCAST and MULTICAST set and LOOPBACK and POINTOPOINT clear prints
						// its address, while a loopback interface is filtered out.
						if (((ifconfig.getFlags() & NetFlags.IFF_POINTOPOINT) <= 0
								&& (ifconfig.getFlags() & NetFlags.IFF_LOOPBACK) <= 0
								&& (ifconfig.getFlags() & NetFlags.IFF_BROADCAST) > 0
								&& (ifconfig.getFlags() & NetFlags.IFF_MULTICAST) > 0
								&& (ifconfig.getFlags() & NetFlags.IFF_UP) > 0)) {
							System.out.println(name + "--" + ifconfig.getAddress());
						}
					} catch (SigarException e) {
						continue;
					}
				}
				// Reads interface names until "quit" in any case or the end of input. Empty lines are
				// ignored, and a lookup error is printed without ending the loop.
				Scanner sc = new Scanner(System.in);
				while (true) {
					System.out.print("\nplease enter net name:");
					String name = sc.hasNextLine() ? sc.nextLine() : "quit";
					if ("quit".equalsIgnoreCase(name)) {
						break;
					}
					if (name != null && !"".equals(name)) {

						System.out.println("-----------" + name + "------------");
						NetInterfaceStat ifstat;
						try {
							ifstat = sigar.getNetInterfaceStat(name);
							// Speed is printed as Sigar returns it with a b/s suffix, followed by
							// the received and sent packet counts.
							System.out.println("speed: " + ifstat.getSpeed() + "b/s\nRxPackets: "
									+ ifstat.getRxPackets() + "\nTxPackets: " + ifstat.getTxPackets());
						} catch (SigarException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (SigarException e) {
			// Reached for any SigarException from listing file systems or interfaces, or one
			// rethrown for a local disk.
			System.err.println("获取网络信息异常");
			e.printStackTrace();
		}
	}
}

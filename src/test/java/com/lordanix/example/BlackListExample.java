/*
 * Initialises the SMS, MMS and older blacklists, then for each pair of command-line arguments,
 * read as number and level, prints whether each list holds the number at that level.
 */
package com.lordanix.example;

import com.lordanix.black_list.BlackUserList;
import com.lordanix.black_list.MmsBlackUserList;
import com.lordanix.black_list.SmsBlackUserList;

import org.apache.log4j.BasicConfigurator;

/**
 * 示例：加载三个黑名单，对命令行上的每一对"号码 级别"打印各黑名单是否包含该号码。
 */
public class BlackListExample {

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		SmsBlackUserList.init();
		MmsBlackUserList.init();
		BlackUserList.init();

		// i + 1 < args.length drops a trailing unpaired argument; three arguments print one line.
		for (int i = 0; i + 1 < args.length; i += 2) {
			String number = args[i];
			// A non-integer level throws NumberFormatException and ends the run.
			int level = Integer.parseInt(args[i + 1]);
			System.out.println(number + " level " + level + ": sms=" + SmsBlackUserList.getInstance().inBlackList(number, level)
					+ " mms=" + MmsBlackUserList.getInstance().inBlackList(number, level) + " old="
					+ BlackUserList.getInstance().inBlackList(number, level));
		}
	}
}

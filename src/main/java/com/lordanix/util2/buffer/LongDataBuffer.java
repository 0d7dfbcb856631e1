/*
 * Holds a growing collection of long values in an array that is sorted lazily: put only appends
 * and marks the data unsorted, and the next exists sorts the used part once before a binary
 * search. Both methods are synchronized because exists also reorders the array.
 */
package com.lordanix.util2.buffer;

import java.util.Arrays;

/**
 * long数据缓冲区：数组随放入的数据增长，查找前排序，用二分法查找。
 */
public class LongDataBuffer {

	// --------------------属性介绍--------------------

	// 数据
	private long[] data = new long[1024];

	// 数据个数
	private int size = 0;

	// 是否已经排序
	private boolean sorted = true;

	// --------------------共有方法介绍--------------------

	/**
	 * 判断数据是否存在
	 * 
	 * @param value
	 *            参数：数据
	 * @return boolean 返回：是否存在
	 */
	public synchronized boolean exists(long value) {
		if (!sorted) {
			// Sorts only the first size entries, so the unused zero tail never takes part in the
			// sort or the search.
			Arrays.sort(data, 0, size);
			sorted = true;
		}
		return Arrays.binarySearch(data, 0, size, value) >= 0;
	}

	/**
	 * 放入数据
	 * 
	 * @param value
	 *            参数：数据
	 */
	public synchronized void put(long value) {
		if (size == data.length) {
			// Doubles the capacity when full: the 1025th value grows 1024 slots to 2048.
			data = Arrays.copyOf(data, size * 2);
		}
		data[size++] = value;
		sorted = false;
	}
}

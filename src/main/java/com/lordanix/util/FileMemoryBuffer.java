package com.lordanix.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 小文件内存缓冲区。
 * 按照LRU(最近最少使用)策略清理。
 */
public class FileMemoryBuffer {

	// --------------------静态方法--------------------

	/**
	 * 得到实例对象
	 * 
	 * @return FileMemoryBuffer， 返回：实例对象
	 */
	public synchronized static FileMemoryBuffer getInstance() {
		// Created lazily under the class lock, so concurrent first calls share one instance.
		if (instance == null) {
			instance = new FileMemoryBuffer();
		}
		return instance;
	}

	/**
	 * 从文件得到buffer
	 * 
	 * @param file
	 *            参数：文件对象
	 * @return byte[]，返回：buffer
	 */
	public static byte[] loadFile(File file) throws Exception {
		byte[] buf = null;
		FileInputStream in = new FileInputStream(file);

		try {
			buf = new byte[in.available()];
			in.read(buf);
		} catch (Exception ex) {
			throw ex;
		} finally {
			in.close();
		}

		return buf;
	}

	/**
	 * 从文件得到buffer
	 * 
	 * @param filename
	 *            参数：完整文件名
	 * @return byte[]，返回：buffer
	 */
	public static byte[] loadFile(String filename) throws Exception {
		byte[] buf = null;
		FileInputStream in = new FileInputStream(filename);

		try {
			buf = new byte[in.available()];
			in.read(buf);
		} catch (Exception ex) {
			throw ex;
		} finally {
			in.close();
		}

		return buf;
	}

	// --------------------字段介绍--------------------

	// 自身实例
	private static FileMemoryBuffer instance = null;

	// --------------------属性介绍--------------------

	// buffer大小
	private int bufferSize = 0;

	// 目录列表
	private List dirList = new ArrayList();

	// 目录文件列表缓存
	private HashMap<File, File[]> dirMap = new HashMap<File, File[]>();

	// 文件列表
	private List fileList = new ArrayList();

	// 文件内容缓存
	private HashMap<File, byte[]> fileMap = new HashMap<File, byte[]>();

	// 文件标记
	private HashMap fileMark = new HashMap();

	// 存放大小
	private int maxBufferSize = 5 * 1024 * 1024;

	// 存放数量
	private int maxDirCount = 1024 * 1024;

	// 文件可放大小
	private int maxFileSize = 1024 * 1024;

	// -------------------- get、set方法介绍 --------------------

	/**
	 * 得到buffer大小
	 * 
	 * @return int，返回：大小
	 */
	public int getMaxBufferSize() {
		return maxBufferSize;
	}

	/**
	 * 得到文件大小
	 * 
	 * @return int，返回：大小
	 */
	public int getMaxFileSize() {
		return maxFileSize;
	}

	// --------------------私有方法介绍--------------------

	/**
	 * 判断文件是否修改
	 * 
	 * @param filename
	 *            参数：完整文件名
	 * @return boolean，返回：是非
	 */
	private synchronized boolean isModified(String filename) {
		File file = new File(filename);
		// A missing file counts as unmodified.
		if (!file.exists()) {
			return false;
		}

		Long lastModified_Current = file.lastModified();
		Long lastModified_Mark = (Long) fileMark.get(filename);

		// With no mark yet, the comparison fails, so the current timestamp is recorded and the
		// path is reported as modified.
		if (lastModified_Current.equals(lastModified_Mark)) {
			return false;
		}

		fileMark.put(filename, lastModified_Current);
		return true;
	}

	// --------------------共有方法介绍--------------------

	/**
	 * 得到目录下的文件列表
	 * 
	 * @param dir
	 *            参数：目录对象
	 * @return File[]，返回：文件列表
	 */
	public File[] getDir(File dir) throws Exception {
		synchronized (dirMap) {
			// The canonical form makes different spellings of the same directory share one entry.
			dir = dir.getCanonicalFile();

			File[] files = null;

			// 是否已经存在该目录
			if (dirMap.containsKey(dir)) {
				// 判断目录是否修改过
				if (isModified(dir.getCanonicalPath())) {
					// 从buffer中清除该目录
					dirMap.remove(dir);
					dirList.remove(dir);
				} else {
					// 从内存中提取该目录
					files = dirMap.get(dir);

				}
			}

			// 目录是否没有缓存或者被修改
			if (files == null) {

				// A listing with more entries than maxFileSize is returned without being cached; a
				// path that is no directory lists as null and is returned as null.
				files = dir.listFiles();
				// 文件数是否大于限定大小
				if (files == null || files.length > maxFileSize)
					return files;

				// 写入buffer
				dirMap.put(dir, files);
			}

			// 更新目录列表，以后可快速寻找和定位
			dirList.remove(dir);
			// The entry moves to the tail, so the list runs from least to most recently used.
			dirList.add(dir);

			// 保持列表大小，超过大小会机械删除
			while (dirList.size() > maxDirCount) {
				// The least recently used directories are evicted from the head until at most
				// maxDirCount (1,048,576) remain.
				File tmpDir = (File) dirList.get(0);
				dirList.remove(0);
				dirMap.remove(tmpDir);
			}

			return files;
		}
	}

	/**
	 * 得到目录下的文件列表
	 * 
	 * @param dir
	 *            参数：完整目录名
	 * @return File[]，返回：文件列表
	 */
	public File[] getDir(String dir) throws Exception {
		return getDir(new File(dir));
	}

	/**
	 * 从文件得到buffer
	 * 
	 * @param file
	 *            参数：文件对象
	 * @return byte[]，返回：buffer
	 */
	public byte[] getFile(File file) throws Exception {
		synchronized (fileMap) {
			// The canonical form makes different spellings of the same path share one cache entry.
			file = file.getCanonicalFile();
			byte[] data = null;

			// 是否已经存在该文件
			if (fileMap.containsKey(file)) {
				// 判断文件是否修改过
				if (isModified(file.getCanonicalPath())) {
					// 从buffer中清除该文件
					data = fileMap.get(file);
					// bufferSize must always equal the sum of the cached array lengths, so a
					// dropped entry is subtracted first.
					bufferSize -= data.length;
					fileMap.remove(file);
					fileList.remove(file);
					data = null;
				} else {
					// 从内存中提取该文件
					data = fileMap.get(file);
				}
			}

			// 文件是否没有缓存或者被修改
			if (data == null) {
				data = loadFile(file);

				// 文件是否大于限定大小
				if (data.length > maxFileSize) {
					// A file over maxFileSize (1 MiB, 1,048,576 bytes) is returned uncached and is
					// not counted in bufferSize.
					return data;
				}

				// 写入buffer
				fileMap.put(file, data);
				bufferSize += data.length;
			}

			// 更新文件列表，以后可快速寻找和定位
			fileList.remove(file);
			// The entry moves to the tail, which marks it as most recently used.
			fileList.add(file);

			// 保持缓存大小，超过大小会机械删除
			while (bufferSize > maxBufferSize) {
				// Evicts from the head until the total is at most maxBufferSize. For example, 4.5
				// MiB cached plus a new 1 MiB file gives 5.5 MiB, so old entries are dropped until
				// the total is 5 MiB or less.
				File tmpFile = (File) fileList.get(0);
				byte[] tmpData = fileMap.get(tmpFile);
				bufferSize -= tmpData.length;

				fileList.remove(0);
				fileMap.remove(tmpFile);
			}

			return data;
		}
	}

	/**
	 * 从文件得到buffer
	 * 
	 * @param filename
	 *            参数：完整文件名
	 * @return byte[]，返回：buffer
	 */
	public byte[] getFile(String filename) throws Exception {
		return getFile(new File(filename));
	}

	/**
	 * 得到内存使用报告
	 * 
	 * @return String 返回：内存报告
	 */
	public String getReport() {
		// Takes the same lock as getFile(), so the count, total and entries are consistent with
		// each other.
		synchronized (fileMap) {
			StringBuffer buf = new StringBuffer(500);
			buf.append("count=").append(fileList.size());
			buf.append(" size=").append(bufferSize).append("\r\n");

			for (int i = 0; i < fileList.size(); i++) {
				File file = (File) fileList.get(i);
				byte[] data = fileMap.get(file);
				buf.append(file.getAbsolutePath()).append(" ");
				buf.append(data.length).append("\r\n");
			}

			return buf.toString();
		}
	}

	/**
	 * 设置buffer大小
	 * 
	 * @param bufferSize
	 *            参数：大小
	 */
	public void setMaxBufferSize(int bufferSize) {
		// Takes effect on the next getFile(). Nothing is evicted now.
		maxBufferSize = bufferSize;
	}

	/**
	 * 设置文件大小
	 * 
	 * @param maxFileSize
	 *            参数：大小
	 */
	public void setMaxFileSize(int maxFileSize) {
		this.maxFileSize = maxFileSize;
	}
}

/*
 * Reads /proc/meminfo line by line, turns each "Name: number unit" line into a lowercase key and a
 * byte count, and packs the known keys into a MemoryInfo. get_memory_info drives the work.
 * parse_long turns the number text into a Long and get_dimension supplies the unit multiplier, and
 * neither throws on bad input. Failures are logged through _log and show up only as a null result
 * or null fields.
 */
package ru.brivalia.mem;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

public class MemoryUtils {

	private static final String LOG_TAG = "MEMORY_UTILS";
	/**
	 * Obtained once per instance; each use checks for null, so logging is skipped rather than
	 * failing when no log is available.
	 */
	private ILog _log = LogInstance.get_log(MemoryUtils.class);

	/**
	 * Закрытие объекта Scanner.
	 * @param scan Объект Scanner, для которого необходимо закрыть поток.
	 */
	private void close(Scanner scan) {
		if (scan != null) {
			scan.close();
		}
	}

	/**
	 * Парсинг числа из строки.
	 * @param number Строка с числом.
	 * @return Число.
	 */
	private Long parse_long(String number) {
		// Stays null for null, blank or non-numeric text; a NumberFormatException is logged and
		// swallowed, so callers only test for null.
		Long res = null;
		try {
			if (number != null) {
				number = number.trim();
				if (number != null && number.length() > 0) {
					res = Long.parseLong(number);
				}
			}
		}
		catch (NumberFormatException exc) {
			if (_log != null) {
				_log.error(LOG_TAG, MemoryUtils.class.getName(), exc);
			}
		}
		return res;
	}

	/**
	 * Получение множителя для объема памяти.
	 * @param dimension Единица измерения.
	 * @return Множитель.
	 */
	private long get_dimension(String dimension) {
		// Missing or unknown units fall back to 1, so such a value is stored unscaled. For example
		// "kb" gives 1024 and "gb" gives 1073741824, which still fits the int arithmetic used
		// here.
		long res = 1L;
		if (dimension != null) {
			dimension = dimension.trim();
			// Single-character units skip matching and keep the multiplier of 1.
			if (dimension != null && dimension.length() > 1) {
				if (dimension.equals("kb")) {
					res = 1024;
				}
				else if (dimension.equals("mb")) {
					res = 1024 * 1024;
				}
				else if (dimension.equals("gb")) {
					res = 1024 * 1024 * 1024;
				}
			}
		}
		return res;
	}

	/**
	 * Чтение и парсинг информации о памяти из файла /proc/meminfo.
	 * @return Структура с информацией об используемой памяти.
	 */
	public IMemoryInfo get_memory_info() {
		IMemoryInfo res = null;
		Scanner scan = null;
		try {
			// A missing or unreadable file throws an IOException that is caught below, and the
			// method then returns null.
			scan = new Scanner(new File("/proc/meminfo"));
			HashMap<String, Long> params = new HashMap<>();
			while (scan.hasNext()) {
				String str = scan.nextLine();
				if (str != null) {
					str = str.trim();
					if (str != null && str.length() > 0) {
						// Splits on runs of spaces, so "MemTotal:   16384256 kB" yields three
						// tokens: the name with its colon, the number and the unit.
						String[] arr = str.split("[ ]+");
						// Lines with fewer than three tokens, such as a count with no unit, are
						// skipped, so their keys stay null in the result.
						if (arr != null && arr.length > 2) {
							String name = null;
							String data = null;
							String dimension = null;
							if (arr[0] != null) {
								name = arr[0].trim();
								if (name != null) {
									name = (name.length() > 0) ? name : null;
								}
							}
							if (arr[1] != null) {
								data = arr[1].trim();
								if (data != null) {
									data = (data.length() > 0) ? data : null;
								}
							}
							if (arr[2] != null) {
								dimension = arr[2].trim();
								if (dimension != null) {
									dimension = (dimension.length() > 0) ? dimension : null;
								}
							}
							if (name != null) {
								// Drops the trailing colon, so "MemTotal:" becomes "MemTotal" and,
								// after lowercasing, the map key memtotal.
								if (name.endsWith(":") && name.length() > 1) {
									name = name.substring(0,name.length() - 1);
								}
							}
							if (name != null) {
								name = name.toLowerCase(Locale.US);
							}
							if (dimension != null) {
								dimension = dimension.toLowerCase(Locale.US);
							}
							if (name != null && dimension != null) {
								Long num = parse_long(data);
								if (num != null) {
									long dim = get_dimension(dimension);
									// Stores bytes, so 16384256 kB becomes 16384256 * 1024 =
									// 16777478144; a repeated name overwrites the earlier entry.
									params.put(name, num * dim);
								}
							}
						}
					}
				}
			}
			// Keys are looked up in the constructor's parameter order, and any key never seen
			// yields null for that field.
			res = new MemoryInfo(params.get("memtotal")
					,params.get("memfree")
					,params.get("buffers")
					,params.get("cached")
					,params.get("swapcached")
					,params.get("active")
					,params.get("inactive")
					,params.get("active(anon)")
					,params.get("inactive(anon)")
					,params.get("active(file)")
					,params.get("inactive(file)")
					,params.get("unevictable")
					,params.get("mlocked")
					,params.get("hightotal")
					,params.get("highfree")
					,params.get("lowtotal")
					,params.get("lowfree")
					,params.get("swaptotal")
					,params.get("swapfree")
					,params.get("dirty")
					,params.get("writeback")
					,params.get("anonpages")
					,params.get("mapped")
					,params.get("shmem")
					,params.get("slab")
					,params.get("sreclaimable")
					,params.get("sunreclaim")
					,params.get("kernelstack")
					,params.get("pagetables")
					,params.get("nfs_unstable")
					,params.get("bounce")
					,params.get("writebacktmp")
					,params.get("commitlimit")
					,params.get("committed_as")
					,params.get("vmalloctotal")
					,params.get("vmallocused")
					,params.get("vmallocchunk"));
		}
		catch(IOException exc) {
			if (_log != null) {
				_log.error(LOG_TAG, MemoryUtils.class.getName(), exc);
			}
		}
		finally {
			// Runs on success and on failure, and close ignores a scanner that was never created.
			close(scan);
		}
		return res;
	}
}

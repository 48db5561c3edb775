/*
 * Holds one snapshot of memory counters as 37 nullable Long values that the constructor stores and
 * the matching getters return through IMemoryInfo. MemoryUtils.get_memory_info builds it from
 * /proc/meminfo. It passes each value already converted to bytes by its unit, or null when no
 * usable line carried that key. No method here reassigns a field after construction, so a snapshot
 * never changes; a newer reading needs a new object.
 */
package ru.brivalia.mem;

/**
 * Pure data carrier that computes nothing, so derived figures such as used memory are left to
 * callers, who must handle null in any operand.
 */
public class MemoryInfo implements IMemoryInfo {

	/**
	 * Each field below mirrors the constructor parameter in the same position; none is validated,
	 * so negative or null values pass through as given.
	 */
	private Long _totalMemory;
	private Long _totalFree;
	private Long _buffers;
	private Long _cached;
	private Long _swapCached;
	private Long _active;
	private Long _inactive;
	private Long _activeAnon;
	private Long _inactiveAnon;
	private Long _activeFile;
	private Long _inactiveFile;
	private Long _unevictable;
	private Long _mlocked;
	/**
	 * The high and low pairs stay null when the meminfo source has no such keys, because
	 * MemoryUtils then finds no entry in its map.
	 */
	private Long _highTotal;
	private Long _highFree;
	private Long _lowTotal;
	private Long _lowFree;
	private Long _swapTotal;
	private Long _swapFree;
	private Long _dirty;
	private Long _writeBack;
	private Long _anonPages;
	private Long _mapped;
	private Long _shmem;
	private Long _slab;
	private Long _sreclaimable;
	private Long _sunreclaim;
	private Long _kernelStack;
	private Long _pageTables;
	private Long _nfsUnstable;
	private Long _bounce;
	private Long _writeBackTmp;
	/**
	 * Filled from the keys commitlimit and committed_as; lowercasing keeps the underscore, so the
	 * lookup key keeps it too.
	 */
	private Long _commitLimit;
	private Long _committedAs;
	private Long _vmallocTotal;
	private Long _vmallocUsed;
	private Long _vmallocChunk;

	/**
	 * All 37 parameters share the type Long, so the compiler cannot catch two swapped arguments.
	 * The order must match the field list, which MemoryUtils follows key by key, starting with
	 * memtotal and ending with vmallocchunk.
	 */
	public MemoryInfo(Long totalMemory, Long totalFree, Long buffers, Long cached, Long swapCached,
					  Long active, Long inactive, Long activeAnon, Long inactiveAnon,
					  Long activeFile, Long inactiveFile, Long unevictable, Long mlocked,
					  Long highTotal, Long highFree, Long lowTotal, Long lowFree,
					  Long swapTotal, Long swapFree, Long dirty, Long writeBack,
					  Long anonPages, Long mapped, Long shmem, Long slab,
					  Long sreclaimable, Long sunreclaim, Long kernelStack, Long pageTables,
					  Long nfsUnstable, Long bounce, Long writeBackTmp, Long commitLimit,
					  Long committedAs, Long vmallocTotal, Long vmallocUsed, Long vmallocChunk) {

		// References are stored as passed, so a null argument makes the matching getter return
		// null.
		this._totalMemory = totalMemory;
		this._totalFree = totalFree;
		this._buffers = buffers;
		this._cached = cached;
		this._swapCached = swapCached;
		this._active = active;
		this._inactive = inactive;
		this._activeAnon = activeAnon;
		this._inactiveAnon = inactiveAnon;
		this._activeFile = activeFile;
		this._inactiveFile = inactiveFile;
		this._unevictable = unevictable;
		this._mlocked = mlocked;
		this._highTotal = highTotal;
		this._highFree = highFree;
		this._lowTotal = lowTotal;
		this._lowFree = lowFree;
		this._swapTotal = swapTotal;
		this._swapFree = swapFree;
		this._dirty = dirty;
		this._writeBack = writeBack;
		this._anonPages = anonPages;
		this._mapped = mapped;
		this._shmem = shmem;
		this._slab = slab;
		this._sreclaimable = sreclaimable;
		this._sunreclaim = sunreclaim;
		this._kernelStack = kernelStack;
		this._pageTables = pageTables;
		this._nfsUnstable = nfsUnstable;
		this._bounce = bounce;
		this._writeBackTmp = writeBackTmp;
		this._commitLimit = commitLimit;
		this._committedAs = committedAs;
		this._vmallocTotal = vmallocTotal;
		this._vmallocUsed = vmallocUsed;
		this._vmallocChunk = vmallocChunk;
	}

	/**
	 * Each getter returns its field as a Long that may be null, and unboxing it into a long throws
	 * NullPointerException when the key was missing.
	 */
	@Override
	public Long get_total_memory() {return this._totalMemory;}

	@Override
	public Long get_total_free() {return this._totalFree;}

	@Override
	public Long get_buffers() {return this._buffers;}

	@Override
	public Long get_cached() {return this._cached;}

	@Override
	public Long get_swap_cached() {return this._swapCached;}

	@Override
	public Long get_active() {return this._active;}

	@Override
	public Long get_inactive() {return this._inactive;}

	@Override
	public Long get_active_anon() {return this._activeAnon;}

	@Override
	public Long get_inactive_anon() {return this._inactiveAnon;}

	@Override
	public Long get_active_file() {return this._activeFile;}

	@Override
	public Long get_inactive_file() {return this._inactiveFile;}

	@Override
	public Long get_unevictable() {return this._unevictable;}

	@Override
	public Long get_mlocked() {return this._mlocked;}

	@Override
	public Long get_high_total() {return this._highTotal;}

	@Override
	public Long get_high_free() {return this._highFree;}

	@Override
	public Long get_low_total() {return this._lowTotal;}

	@Override
	public Long get_low_free() {return this._lowFree;}

	@Override
	public Long get_swap_total() {return this._swapTotal;}

	@Override
	public Long get_swap_free() {return this._swapFree;}

	@Override
	public Long get_dirty() {return this._dirty;}

	@Override
	public Long get_write_back() {return this._writeBack;}

	@Override
	public Long get_anon_pages() {return this._anonPages;}

	@Override
	public Long get_mapped() {return this._mapped;}

	@Override
	public Long get_shmem() {return this._shmem;}

	@Override
	public Long get_slab() {return this._slab;}

	@Override
	public Long get_sreclaimable() {return this._sreclaimable;}

	@Override
	public Long get_sunreclaim() {return this._sunreclaim;}

	@Override
	public Long get_kernel_stack() {return this._kernelStack;}

	@Override
	public Long get_page_tables() {return this._pageTables;}

	/**
	 * Backed by the lowercased key nfs_unstable, which keeps its underscore from the source line.
	 */
	@Override
	public Long get_nfs_unstable() {return this._nfsUnstable;}

	@Override
	public Long get_bounce() {return this._bounce;}

	/**
	 * Backed by _writeBackTmp, filled from the key writebacktmp; its spelling differs from
	 * get_write_back, so the two are easy to confuse.
	 */
	@Override
	public Long get_writeback_tmp() {return this._writeBackTmp;}

	@Override
	public Long get_commit_limit() {return this._commitLimit;}

	@Override
	public Long get_committed_as() {return this._committedAs;}

	/**
	 * The vmalloc values are stored like the rest, in bytes after MemoryUtils multiplies the kB
	 * figure by 1024.
	 */
	@Override
	public Long get_vmalloc_total() {return this._vmallocTotal;}

	@Override
	public Long get_vmalloc_used() {return this._vmallocUsed;}

	@Override
	public Long get_vmalloc_chunk() {return this._vmallocChunk;}
}

package kr.co.fenvalix.doorlock.service;

import java.util.ArrayList;
import java.util.HashSet;

import kr.co.fenvalix.connection.Connection;
import kr.co.fenvalix.doorlock.entity.MobileKey;

/**
 * 도어락에 대한 서비스 상태 클래스
 */
public final class DoorLockState {
	/**
	 * Lazily created singleton. getInstance is not synchronized, so the first access should happen
	 * on a single thread.
	 */
	private static DoorLockState instance;
	
	private long retryDelay;
	private long timeout;
	private int rssiLimit;
	private int soundResource;        // 효과음 리소스
	private boolean listening;        // 리스너
	private boolean connected;        // 연결 여부
	private boolean discovering;      // 검색 여부
	private boolean ready;            // 준비 여부
	private boolean locked;           // 잠금 여부 
	private boolean bonded;           // 본드 여부
	private boolean opening;          // 개폐 여부
	private boolean paused;           // 멈춤 여부
	private String deviceAddress;
	private Connection callback;
	private ArrayList<MobileKey> entries;
	private HashSet<String> addresses;

	/**
	 * 인스턴스 획득
	 * 
	 * @return instance
	 */
	public static DoorLockState getInstance() {
		if (null == instance) {
			instance = new DoorLockState();
		}
		return instance;
	}

	/**
	 * 인스턴스 초기화
	 */
	public static void reset() {
		// After reset, the next getInstance call builds a new state with all defaults. Code still
		// holding the old instance keeps its old values.
		instance = null;
	}

	public static boolean isConnected() {
		return getInstance().connected;
	}

	public static boolean isDiscovering() {
		return getInstance().discovering;
	}

	public static boolean isBonded() {
		return getInstance().bonded;
	}

	public static boolean isOpening() {
		return getInstance().opening;
	}

	public static boolean isIdle() {
		// Idle means neither connected nor discovering. Either flag alone makes this false.
		return !getInstance().connected && !getInstance().discovering;
	}

	static int getRssiLimit() {
		return getInstance().rssiLimit;
	}

	static int getSoundResource() {
		return getInstance().soundResource;
	}

	static boolean isListening() {
		return getInstance().listening;
	}

	static String getDeviceAddress() {
		return getInstance().deviceAddress;
	}

	static Connection getCallback() {
		return getInstance().callback;
	}

	/**
	 * Returns the shared list itself rather than a copy, so callers' changes alter the stored
	 * state.
	 */
	static ArrayList<MobileKey> getEntries() {
		return getInstance().entries;
	}

	static HashSet<String> getAddresses() {
		return getInstance().addresses;
	}

	private DoorLockState() {
		// 지연 시간
		retryDelay = 100L;
		// 연결 타임아웃 시간
		timeout = 60000L;
		// Rssi 한계 값
		rssiLimit = -90;
		// 효과음 리소스 초기화
		soundResource = 0;
		// 리스너 초기화
		listening = false;
		// 연결 여부 초기화
		connected = false;
		// 검색 여부 초기화
		discovering = false;
		// 준비 여부 초기화
		ready = false;
		// 잠금 여부 초기화
		locked = false;
		// 본드 여부 초기화
		bonded = false;
		// 개폐 여부 초기화
		opening = false;
		// 멈춤 여부 초기화
		paused = false;
		// 도어락 엔트리 초기화
		entries = new ArrayList<>();
		// 블루투스 주소 초기화
		addresses = new HashSet<>();
	}

	public final void setListening(boolean listening) {
		this.listening = listening;
	}

	public final void setConnected(boolean connected) {
		this.connected = connected;
	}

	public final void clearEntries() {
		this.entries.clear();
	}

	public final boolean addEntry(MobileKey entry) {
		// A null entry is rejected and returns false. Duplicates are kept, because entries is a
		// plain list.
		return null != entry && this.entries.add(entry);
	}
}

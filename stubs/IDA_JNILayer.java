// Stand-in for the vendor reader library (IDA_JNILayer and its types): see README.md.
// It reads the plain text file format described there, in java.util.Properties syntax.
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class IDA_JNILayer {

	private static final IDA_Result OK = IDA_Result.IDA_RESULT_SUCCESS;
	private static final IDA_Result FAILED = IDA_Result.IDA_RESULT_FAILED;
	private static final int LUT_LENGTH = 256;

	/** Every open handle, as the library would keep them: accessor paths, nodes, properties and planes. */
	private static final Map<Long, Object> handles = new ConcurrentHashMap<Long, Object>();
	private static final AtomicLong lastHandle = new AtomicLong();
	private static volatile boolean initialized;

	/** A file, or a group or area of it: the keys of a group or area start with prefix. */
	private static class Node {
		final Properties file;
		final String prefix;

		Node(Properties file, String prefix) {
			this.file = file;
			this.prefix = prefix;
		}

		/** The key under this node, else the file-wide one. */
		String get(String key) {
			return file.getProperty(prefix + key, file.getProperty(key));
		}
	}

	public IDA_JNILayer() throws IOException {
	}

	public IDA_Result Initialize() {
		initialized = true;
		return OK;
	}

	public IDA_Result Terminate() {
		initialized = false;
		return OK;
	}

	public IDA_Result GetAccessor(String path, IDA_HACCESSOR hAccessor) {
		if (!initialized)
			return FAILED;
		hAccessor.handle = put(path);
		return OK;
	}

	public IDA_Result Connect(IDA_HACCESSOR hAccessor) {
		return get(hAccessor == null ? 0 : hAccessor.handle, String.class) != null ? OK : FAILED;
	}

	public IDA_Result Disconnect(IDA_HACCESSOR hAccessor) {
		return Connect(hAccessor);
	}

	public IDA_Result ReleaseAccessor(IDA_HACCESSOR hAccessor) {
		return release(hAccessor == null ? 0 : hAccessor.handle);
	}

	public IDA_Result Open(IDA_HACCESSOR hAccessor, String path, int mode, IDA_HFILE hFile) {
		if (Connect(hAccessor) != OK)
			return FAILED;
		Properties file = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			file.load(in);
			Integer.parseInt(file.getProperty("groups"));
		} catch (Exception e) {
			return FAILED;
		}
		hFile.handle = put(new Node(file, ""));
		return OK;
	}

	public IDA_Result Close(IDA_HACCESSOR hAccessor, IDA_HFILE hFile) {
		return release(hFile == null ? 0 : hFile.handle);
	}

	public IDA_Result GetNumOfGroups(IDA_HACCESSOR hAccessor, IDA_HFILE hFile, JINT_PTR size) {
		return count(get(hFile.handle, Node.class), "groups", size);
	}

	public IDA_Result GetGroup(IDA_HACCESSOR hAccessor, IDA_HFILE hFile, int groupId, IDA_HGROUP hGroup) {
		return child(get(hFile.handle, Node.class), "groups", groupId, "group." + groupId + ".", hGroup);
	}

	public IDA_Result GetNumOfLevels(IDA_HACCESSOR hAccessor, IDA_HGROUP hGroup, JINT_PTR size) {
		return count(get(hGroup.handle, Node.class), "levels", size);
	}

	public IDA_Result GetLevelImageSize(IDA_HACCESSOR hAccessor, IDA_HGROUP hGroup, int levelId, CMN_RECT rect) {
		return rect(get(hGroup.handle, Node.class), "level." + levelId + ".rect", rect);
	}

	public IDA_Result GetNumOfArea(IDA_HACCESSOR hAccessor, IDA_HGROUP hGroup, int levelId, JINT_PTR size) {
		return count(get(hGroup.handle, Node.class), "level." + levelId + ".areas", size);
	}

	public IDA_Result GetArea(IDA_HACCESSOR hAccessor, IDA_HGROUP hGroup, int levelId, int areaId, IDA_HAREA hArea) {
		String level = "level." + levelId + ".";
		Node group = get(hGroup == null ? 0 : hGroup.handle, Node.class);
		if (group == null || child(group, "levels", levelId, null, null) != OK)
			return FAILED;
		return child(group, level + "areas", areaId, group.prefix + level + "area." + areaId + ".", hArea);
	}

	public IDA_Result GetAreaPosition(IDA_HACCESSOR hAccessor, IDA_HAREA hArea, CMN_RECT rect) {
		return rect(get(hArea.handle, Node.class), "position", rect);
	}

	/**
	 * Collects the keys "prop.NAME.KEY", or "prop.NAME.PARAM.KEY" when a parameter is given,
	 * file-wide first and then those under the area, which override them.
	 */
	public IDA_Result GetAreaProperty(IDA_HACCESSOR hAccessor, IDA_HAREA hArea, String name, IDA_PARAM param,
			IDA_HPROPERTY hProperty) {
		Node area = get(hArea.handle, Node.class);
		if (area == null)
			return FAILED;
		String prefix = "prop." + name + "." + (param != null && param.nSize > 0 ? param.Elements[0].value + "." : "");
		Map<String, String> values = new TreeMap<String, String>();
		Set<String> keys = area.file.stringPropertyNames();
		for (String scope : new String[] { prefix, area.prefix + prefix }) {
			for (String key : keys) {
				String rest = key.startsWith(scope) ? key.substring(scope.length()) : "";
				if (!rest.isEmpty() && rest.indexOf('.') < 0)
					values.put(rest, area.file.getProperty(key));
			}
		}
		if (values.isEmpty())
			return FAILED;
		hProperty.handle = put(values);
		return OK;
	}

	public IDA_Result GetPropertyKeyList(IDA_HACCESSOR hAccessor, IDA_HPROPERTY hProperty, JString[] keys, int size,
			JINT_PTR keyCount) {
		Map<?, ?> values = get(hProperty.handle, Map.class);
		if (values == null)
			return FAILED;
		keyCount.size = values.size();
		int i = 0;
		for (Object key : values.keySet()) {
			if (keys == null || i >= size)
				break;
			keys[i++].string = (String) key;
		}
		return OK;
	}

	/**
	 * Values are separated by ';'. Each fills szString, nInteger and dDouble when it is a number,
	 * and point when it reads "X,Y".
	 */
	public IDA_Result GetPropertyValue(IDA_HACCESSOR hAccessor, IDA_HPROPERTY hProperty, String key, IDA_VALUE[] values,
			int size, JINT_PTR valueCount) {
		Map<?, ?> property = get(hProperty.handle, Map.class);
		String text = property == null ? null : (String) property.get(key);
		if (text == null)
			return FAILED;
		String[] parts = text.split(";", -1);
		valueCount.size = parts.length;
		for (int i = 0; values != null && i < Math.min(size, parts.length); i++) {
			Value value = values[i].value;
			value.szString = parts[i].trim();
			try {
				value.dDouble = Double.parseDouble(value.szString);
				value.nInteger = (int) value.dDouble;
			} catch (NumberFormatException e) {
				long[] point = numbers(value.szString);
				if (point != null && point.length == 2) {
					value.point.x = point[0];
					value.point.y = point[1];
				}
			}
		}
		return OK;
	}

	public IDA_Result ReleaseProperty(IDA_HACCESSOR hAccessor, IDA_HPROPERTY hProperty) {
		return release(hProperty.handle);
	}

	public IDA_Result GetFileVersion(IDA_HACCESSOR hAccessor, IDA_HFILE hFile, CMN_VERSION_INFO version) {
		Node file = get(hFile.handle, Node.class);
		String text = file == null ? null : file.get("version");
		if (text == null || !text.matches("\\d+\\.\\d+"))
			return FAILED;
		for (CMN_VERSION part : new CMN_VERSION[] { version.base, version.product }) {
			part.unMajor = Integer.parseInt(text.substring(0, text.indexOf('.')));
			part.unMinor = Integer.parseInt(text.substring(text.indexOf('.') + 1));
		}
		return OK;
	}

	/**
	 * Only "CroppedLevelImageSize" is known: the level's "crop" rectangle as four little-endian
	 * 32-bit ints.
	 */
	public IDA_Result GetCustomData(IDA_HACCESSOR hAccessor, IDA_HFILE hFile, String name, IDA_PARAM param,
			ByteBuffer buffer, long size, JLONG_PTR dataSize) {
		Node file = get(hFile.handle, Node.class);
		if (file == null)
			return FAILED;
		Map<String, String> ids = new TreeMap<String, String>();
		for (int i = 0; i < param.nSize; i++)
			ids.put(param.Elements[i].pszKey, param.Elements[i].value);
		long[] crop = numbers(file.get("group." + ids.get("groupId") + ".level." + ids.get("levelId") + ".crop"));
		if (!"CroppedLevelImageSize".equals(name) || crop == null || crop.length != 4)
			return IDA_Result.IDA_RESULT_UNSUPPORTED_OPERATION;
		dataSize.size = 4 * 4;
		if (buffer != null) {
			if (size < dataSize.size)
				return FAILED;
			ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
			for (long value : crop)
				out.putInt((int) value);
		}
		return OK;
	}

	/** "lut.CHANNEL=R,G,B" gives tables rising evenly from 0 to R, G and B. */
	public IDA_Result GetLUT(IDA_HACCESSOR hAccessor, IDA_HAREA hArea, String channelId, ByteBuffer red,
			ByteBuffer green, ByteBuffer blue, int size, JINT_PTR lutSize) {
		Node area = get(hArea.handle, Node.class);
		if (area == null)
			return FAILED;
		long[] top = numbers(area.get("lut." + channelId));
		if (top == null || top.length != 3)
			return IDA_Result.IDA_RESULT_NO_LUT;
		lutSize.size = LUT_LENGTH * 4;
		ByteBuffer[] tables = { red, green, blue };
		for (int c = 0; red != null && c < 3; c++) {
			if (tables[c] == null || size < lutSize.size)
				return FAILED;
			ByteBuffer out = tables[c].duplicate().order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < LUT_LENGTH; i++)
				out.putInt((int) (top[c] * i / (LUT_LENGTH - 1)));
		}
		return OK;
	}

	/** The plane "image.CHANNEL.LAMBDA.T.Z" of the area; an axis not passed counts as 0. */
	public IDA_Result GetImage(IDA_HACCESSOR hAccessor, IDA_HAREA hArea, String channelId, IDA_AXIS_INFO[] axes,
			int nAxes, IDA_HIMAGE hImage) {
		Node area = get(hArea == null ? 0 : hArea.handle, Node.class);
		if (area == null)
			return FAILED;
		int[] position = new int[3];
		for (int i = 0; i < nAxes; i++)
			position[axes[i].nType.ordinal()] = axes[i].nNumber;
		String plane = area.file.getProperty(area.prefix + "image." + channelId + "." + position[0] + "."
				+ position[1] + "." + position[2]);
		if (plane == null)
			return FAILED;
		try {
			hImage.handle = put(Base64.getMimeDecoder().decode(plane));
		} catch (IllegalArgumentException e) {
			return FAILED;
		}
		return OK;
	}

	public IDA_Result GetImageBody(IDA_HACCESSOR hAccessor, IDA_HIMAGE hImage, CMN_RECT rect, ByteBuffer buffer,
			long size, JLONG_PTR bodySize) {
		byte[] body = get(hImage.handle, byte[].class);
		if (body == null)
			return FAILED;
		bodySize.size = body.length;
		if (buffer != null) {
			if (size < body.length)
				return FAILED;
			buffer.duplicate().put(body);
		}
		return OK;
	}

	public IDA_Result ReleaseImage(IDA_HACCESSOR hAccessor, IDA_HIMAGE hImage) {
		return release(hImage.handle);
	}

	public IDA_Result ReleaseArea(IDA_HACCESSOR hAccessor, IDA_HAREA hArea) {
		return release(hArea == null ? 0 : hArea.handle);
	}

	public IDA_Result ReleaseGroup(IDA_HACCESSOR hAccessor, IDA_HGROUP hGroup) {
		return release(hGroup == null ? 0 : hGroup.handle);
	}

	private static long put(Object value) {
		long handle = lastHandle.incrementAndGet();
		handles.put(handle, value);
		return handle;
	}

	private static <T> T get(long handle, Class<T> type) {
		Object value = handles.get(handle);
		return type.isInstance(value) ? type.cast(value) : null;
	}

	private static IDA_Result release(long handle) {
		return handles.remove(handle) != null ? OK : FAILED;
	}

	/** Comma-separated whole numbers, or null when the text is missing or not such a list. */
	private static long[] numbers(String text) {
		if (text == null)
			return null;
		String[] parts = text.split(",");
		long[] numbers = new long[parts.length];
		try {
			for (int i = 0; i < parts.length; i++)
				numbers[i] = Long.parseLong(parts[i].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return numbers;
	}

	private static IDA_Result count(Node node, String key, JINT_PTR size) {
		long[] count = node == null ? null : numbers(node.get(key));
		if (count == null || count.length != 1)
			return FAILED;
		size.size = (int) count[0];
		return OK;
	}

	/** Checks index against the count under key and, with a handle, opens the child node. */
	private static IDA_Result child(Node node, String key, int index, String prefix, Object handle) {
		JINT_PTR count = new JINT_PTR();
		if (count(node, key, count) != OK || index < 0 || index >= count.size)
			return FAILED;
		if (handle instanceof IDA_HGROUP)
			((IDA_HGROUP) handle).handle = put(new Node(node.file, prefix));
		else if (handle instanceof IDA_HAREA)
			((IDA_HAREA) handle).handle = put(new Node(node.file, prefix));
		return OK;
	}

	private static IDA_Result rect(Node node, String key, CMN_RECT rect) {
		long[] values = node == null ? null : numbers(node.file.getProperty(node.prefix + key));
		if (values == null || values.length != 4)
			return FAILED;
		rect.x = values[0];
		rect.y = values[1];
		rect.width = values[2];
		rect.height = values[3];
		return OK;
	}
}

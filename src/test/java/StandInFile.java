/*
 * Builds a key-value file as Properties and writes it with Properties.store. The constructor sets
 * one group and level covering width x height; channel, axis and tiles then add channels, Z or T
 * sizes and a grid of areas. fill writes a plane for each area, channel, Z and T from a Sample,
 * using the sizes and channels set so far, so it must come after them. copyLevel copies only the
 * group 0 level 0 keys present when it is called.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

/**
 * Writes files in the stand-in reader's format (README.md): one group and level of
 * width x height, cut into columns x rows equal areas.
 */
class StandInFile {

	/** Sample of a plane at level coordinates. */
	interface Sample {
		/**
		 * Gives a sample at level coordinates; fill stores its low depth bytes.
		 */
		long at(int channel, int z, int t, int x, int y);
	}

	/**
	 * Every key written to the file.
	 */
	final Properties keys = new Properties();
	final int width, height;
	/**
	 * tiles sets columns and rows, axis sets zSize and tSize, and fill reads all four.
	 */
	int columns = 1, rows = 1, zSize = 1, tSize = 1;
	final List<String> channels = new ArrayList<String>();

	StandInFile(int width, int height) {
		this.width = width;
		this.height = height;
		set("groups", 1).set("version", "2.1").set("group.0.levels", 1);
		set("group.0.level.0.rect", "0,0," + width + "," + height);
		set("prop.Axes.axisName", "").set("prop.PixelLength.xLength", 0.25).set("prop.PixelLength.yLength", 0.5);
		set("prop.UserComment.comment", "stand-in").set("prop.CreationDateTime.dateTime", "2026-12-17T10:00:00");
		set("prop.SystemInfo.name", "test");
		// One area covering the whole level.
		tiles(1, 1);
	}

	StandInFile set(String key, Object value) {
		keys.setProperty(key, String.valueOf(value));
		return this;
	}

	/**
	 * Each channel ID is appended to the ';'-joined enabled list, and bitCount is depth * 8.
	 */
	StandInFile channel(String id, int depth, String colorSpace, String format) {
		channels.add(id);
		set("prop.EnabledChannelIdList.id", String.join(";", channels));
		set("prop.ChannelInfo." + id + ".depth", depth).set("prop.ChannelInfo." + id + ".bitCount", depth * 8);
		return set("prop.ChannelInfo." + id + ".colorSpace", colorSpace).set("prop.ChannelInfo." + id + ".format", format);
	}

	/** Adds ZSTACK or TIMELAPSE with its size and step. */
	StandInFile axis(String name, int size, double step) {
		String axes = keys.getProperty("prop.Axes.axisName");
		set("prop.Axes.axisName", axes.isEmpty() ? name : axes + ";" + name);
		// Any name other than ZSTACK sets the T size.
		if (name.equals("ZSTACK"))
			zSize = size;
		else
			tSize = size;
		return set("prop.AxisInfo." + name + ".maxSize", size).set("prop.AxisInfo." + name + ".step", step);
	}

	StandInFile tiles(int columns, int rows) {
		this.columns = columns;
		this.rows = rows;
		// Integer division gives the area size; tiles(3, 2) on a 96x48 level makes 32x24 areas,
		// area 4 starting at (32, 24).
		int w = width / columns, h = height / rows;
		set("group.0.level.0.areas", columns * rows).set("prop.ImageSize.size", w + "," + h);
		for (int a = 0; a < columns * rows; a++)
			set(area(a) + "position", (a % columns) * w + "," + (a / columns) * h + "," + w + "," + h);
		return this;
	}

	static String area(int area) {
		return "group.0.level.0.area." + area + ".";
	}

	/**
	 * The key names area, channel, T and Z; the plane bytes are stored as Base64.
	 */
	StandInFile plane(int area, String channel, int z, int t, byte[] body) {
		return set(area(area) + "image." + channel + ".0." + t + "." + z, Base64.getEncoder().encodeToString(body));
	}

	/** Raw little-endian planes of depth bytes a sample for every area, channel, Z and T. */
	StandInFile fill(int depth, Sample sample) {
		int w = width / columns, h = height / rows;
		for (int a = 0; a < columns * rows; a++)
			for (int c = 0; c < channels.size(); c++)
				for (int z = 0; z < zSize; z++)
					for (int t = 0; t < tSize; t++) {
						byte[] body = new byte[w * h * depth];
						for (int i = 0; i < w * h; i++) {
							// Plane index i maps to level coordinates by adding the area's offset
							// to i % w and i / w.
							long value = sample.at(c, z, t, (a % columns) * w + i % w, (a / columns) * h + i / w);
							// Little-endian: a value of 0x1234 with depth 2 is stored as 0x34,
							// 0x12.
							for (int b = 0; b < depth; b++)
								body[i * depth + b] = (byte) (value >> (8 * b));
						}
						plane(a, channels.get(c), z, t, body);
					}
		return this;
	}

	/** Copies group 0 level 0 to group g level l. */
	StandInFile copyLevel(int g, int l) {
		// The prefix "group.0.level.0." is 16 characters, so substring(16) keeps the rest of the
		// key.
		for (String key : keys.stringPropertyNames())
			if (key.startsWith("group.0.level.0."))
				set("group." + g + ".level." + l + "." + key.substring(16), keys.getProperty(key));
		set("group." + g + ".levels", l + 1);
		// The level count is set to l + 1, overwriting any earlier count, while the group count
		// only grows.
		return set("groups", Math.max(g + 1, Integer.parseInt(keys.getProperty("groups"))));
	}

	File write(File dir, String name) throws IOException {
		File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file)) {
			keys.store(out, null);
		}
		return file;
	}
}

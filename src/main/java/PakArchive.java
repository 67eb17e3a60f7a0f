import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A resource archive (ma.pak, oe.pak, co.pak, one per map). Its format: a big-endian u16 entry
 * count; for each entry its name (UTF) and length (int); then the entries' bytes in that order.
 */
public class PakArchive
{
	private static byte[] copyBuffer;

	private String name;

	private String[] names;

	private int[] offsets;

	private int[] lengths;

	private byte[] data;

	/**
	 * Sets up the buffer that archives are read through.
	 */
	public static void init()
	{
		copyBuffer = new byte[4096];
	}

	/**
	 * Reads the archive's index; with inMemory its entries are read too and kept, otherwise each
	 * load reads the archive again.
	 */
	public PakArchive(String name, boolean inMemory)
	{
		this.name = name;
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
			int count = in.readUnsignedShort();
			this.names = new String[count];
			this.offsets = new int[count];
			this.lengths = new int[count];

			int offset = 0;
			for (int i = 0; i < count; i++)
			{
				this.names[i] = in.readUTF();
				this.lengths[i] = in.readInt();
				this.offsets[i] = offset;
				offset += this.lengths[i];
			}

			if (inMemory)
			{
				this.data = new byte[offset];
				in.readFully(this.data);
			}
			in.close();
		} catch (Exception e)
		{
			this.names = new String[0];
		}
	}

	/**
	 * The entry's index, or -1 when the archive does not hold it.
	 */
	public int findEntry(String entryName)
	{
		for (int i = 0; i < this.names.length; i++)
		{
			if (this.names[i].equals(entryName))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * The entry's bytes, or null when the archive does not hold it.
	 */
	public byte[] loadBytes(String entryName)
	{
		int index = findEntry(entryName);
		if (index < 0)
		{
			return null;
		}

		byte[] bytes = new byte[this.lengths[index]];
		if (this.data != null)
		{
			System.arraycopy(this.data, this.offsets[index], bytes, 0, bytes.length);
			return bytes;
		}

		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(this.name));
			in.readUnsignedShort();
			for (int i = 0; i < this.names.length; i++)
			{
				in.readUTF();
				in.readInt();
			}
			skip(in, this.offsets[index]);
			in.readFully(bytes);
			in.close();
			return bytes;
		} catch (Exception e)
		{
			return null;
		}
	}

	private static void skip(InputStream in, int count) throws Exception
	{
		while (count > 0)
		{
			int read = in.read(copyBuffer, 0, Math.min(count, copyBuffer.length));
			if (read < 0)
			{
				return;
			}
			count -= read;
		}
	}

	public Image loadImage(String entryName)
	{
		byte[] bytes = loadBytes(entryName);
		if (bytes == null)
		{
			return null;
		}
		return Image.createImage(bytes, 0, bytes.length);
	}

	/**
	 * The entry as UTF-8 text, or "" when the archive does not hold it.
	 */
	public String loadText(String entryName)
	{
		byte[] bytes = loadBytes(entryName);
		try
		{
			return new String(bytes, "UTF-8");
		} catch (Exception e)
		{
			return "";
		}
	}
}

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build tool, not part of the game: packs each folder of the source directory into an archive
 * named after it (src/main/pak/co becomes co.pak). The format PakArchive reads: a big-endian u16
 * entry count; for each entry its name ("/" + file name, modified UTF-8) and its length as an
 * int; then the entries' bytes in the same order.
 */
public class Pack
{
	public static void main(String[] args) throws Exception
	{
		File[] folders = new File(args[0]).listFiles(File::isDirectory);
		new File(args[1]).mkdirs();

		for (File folder : folders)
		{
			File[] files = folder.listFiles(File::isFile);
			Arrays.sort(files);

			DataOutputStream out = new DataOutputStream(
					new FileOutputStream(new File(args[1], folder.getName() + ".pak")));
			out.writeShort(files.length);
			for (File file : files)
			{
				out.writeUTF("/" + file.getName());
				out.writeInt((int) file.length());
			}
			for (File file : files)
			{
				out.write(Files.readAllBytes(file.toPath()));
			}
			out.close();
		}
	}
}

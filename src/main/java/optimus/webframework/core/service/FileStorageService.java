package optimus.webframework.core.service;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Keeps files under the storage folder that the setting storage.location names. Paths are relative
 * to that folder and may not leave it.
 */
@Service
public class FileStorageService {

	private final Path root;

	public FileStorageService(@Value("${storage.location}") String location) {
		this.root = Paths.get(location).toAbsolutePath().normalize();
	}

	/**
	 * Writes the image in the given format; an existing file is replaced only when overwrite is set.
	 */
	public void saveFile(BufferedImage image, String path, String format, boolean overwrite) throws IOException {
		Path file = resolve(path);
		if (!overwrite && Files.exists(file)) {
			throw new FileAlreadyExistsException(path);
		}
		Files.createDirectories(file.getParent());
		if (!ImageIO.write(image, format, file.toFile())) {
			throw new IOException("No writer for image format '" + format + "'");
		}
	}

	public Resource loadFile(String path) {
		return new FileSystemResource(resolve(path));
	}

	public void deleteFile(String path) throws IOException {
		Files.deleteIfExists(resolve(path));
	}

	private Path resolve(String path) {
		Path file = root.resolve(path).normalize();
		if (!file.startsWith(root)) {
			throw new IllegalArgumentException("The path '" + path + "' is outside the storage folder");
		}
		return file;
	}

}

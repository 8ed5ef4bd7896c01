/*
 * Tests the user profile page and its avatar over HTTP as a signed-in user: the page fields, and
 * uploading, choosing and clearing the image. Each test starts from signedIn, which creates a new
 * tenant and user and stores the tenant in the field that recorded reads, so recorded always
 * refers to the tenant of the latest signedIn call. The image name is kept in the user setting
 * profile.image and the files under the avatars folder of storage.location, and both are compared
 * with what /userProfile/image serves.
 */
package optimus.webframework.security.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import optimus.webframework.security.config.SecuritySettings;
import optimus.webframework.security.service.UserSettingsService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;

class ProfileTest extends WebTestSupport {

	@Autowired
	private UserSettingsService userSettingsService;

	@Value("${storage.location}")
	private String storage;

	/**
	 * Overwritten by every signedIn call, so a test that signs in twice reads the second tenant in
	 * recorded.
	 */
	private String tenantId;

	/**
	 * Turns the change-password form on or off in the tenant's security settings, creates alice,
	 * and gives every user row of the new tenant an e-mail address by SQL so the profile has one
	 * to show. Returns a browser already signed in as alice.
	 */
	private Browser signedIn(boolean changePassword) {
		tenantId = newTenant();
		SecuritySettings settings = settings(tenantId);
		settings.setChangePasswordEnabled(changePassword);
		securitySettingsService.saveSettings(tenantId, settings);
		newUser(tenantId, "alice", "secret");
		jdbc.update("update OWF_USERS set USR_EMAIL = 'alice@example.org' where USR_TENANTID = ?", tenantId);
		Browser browser = browser();
		browser.signIn(tenantId, "alice", "secret");
		return browser;
	}

	/**
	 * Null when no image is recorded, which the tests use to see that clearing, a missing file or
	 * a refused name removed the setting.
	 */
	private String recorded() {
		return userSettingsService.getSettings(tenantId, "alice").getProperty("profile.image");
	}

	private Path avatar(String name) {
		return Paths.get(storage, "avatars", name);
	}

	/**
	 * Encodes a blank RGB image of the given size in the given ImageIO format, so uploads can vary
	 * format and size without fixture files.
	 */
	private static byte[] image(String format, int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}

	/**
	 * Builds a one-part multipart/form-data body by hand: the opening boundary line, the headers
	 * of a part named file, a blank line, the raw bytes, and the closing boundary with two
	 * trailing dashes. The neutral file name and octet-stream type leave only the bytes to show
	 * the format.
	 */
	private static HttpResponse<String> upload(Browser browser, byte[] content) {
		String boundary = "----boundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.img\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.writeBytes(content);
		body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return browser.send(browser.request("/userProfile/image/upload").header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build());
	}

	/**
	 * Asserts on every call that the image is sent as PNG with a no-cache directive, so each test
	 * also checks those headers after every change.
	 */
	private static byte[] shownImage(Browser browser) {
		HttpResponse<byte[]> response = browser.send(browser.request("/userProfile/image").build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("image/png", response.headers().firstValue("Content-Type").get());
		assertTrue(response.headers().firstValue("Cache-Control").get().contains("no-cache"));
		return response.body();
	}

	/**
	 * Bytes of the default image on the classpath, which is served when the user has no usable
	 * avatar.
	 */
	private static byte[] placeholder() throws IOException {
		return new ClassPathResource("static/images/User.png").getInputStream().readAllBytes();
	}

	@Test
	void showsTheUsersFieldsAndTheChangePasswordFormWhenAllowed() {
		// Each value must fill a whole table cell, as <td>value</td>.
		String page = signedIn(true).get("/userProfile").body();
		for (String field : new String[] { tenantId, "alice", "Full alice", "alice@example.org" }) {
			assertTrue(page.contains("<td>" + field + "</td>"), field);
		}
		assertTrue(page.contains("id=\"changePassword\""));
		// A second signedIn call makes a new tenant whose settings turn the form off.
		assertFalse(signedIn(false).get("/userProfile").body().contains("id=\"changePassword\""));
	}

	@Test
	void uploadsReplacesAndClearsTheAvatar() throws IOException {
		Browser browser = signedIn(false);
		assertArrayEquals(placeholder(), shownImage(browser));

		assertTrue(upload(browser, image("jpg", 400, 300)).body().contains("\"success\":true"));
		String first = recorded();
		// The stored name is 36 hex digits and dashes plus .png even though a JPEG was sent.
		assertTrue(first.matches("[0-9a-f-]{36}\\.png"), first);
		byte[] shown = shownImage(browser);
		assertArrayEquals(Files.readAllBytes(avatar(first)), shown);
		// A 400×300 upload is shown as 200×150, half in each dimension, which keeps the 4:3 ratio.
		BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(shown));
		assertEquals(200, thumbnail.getWidth());
		assertEquals(150, thumbnail.getHeight());

		upload(browser, image("gif", 50, 50));
		String second = recorded();
		// A new upload deletes the previous avatar file.
		assertFalse(Files.exists(avatar(first)));
		assertArrayEquals(Files.readAllBytes(avatar(second)), shownImage(browser));

		// Text bytes are refused with the format message, and the recorded name stays the second
		// upload.
		assertTrue(upload(browser, "not an image".getBytes(StandardCharsets.UTF_8)).body()
				.contains("The file content is not a supported image format. Please try a JPEG, GIF or PNG file."));
		assertEquals(second, recorded());

		// Posting an empty value clears the setting, deletes the file and brings back the
		// placeholder.
		assertTrue(browser.post("/userProfile/image", "value", "").body().contains("\"success\":true"));
		assertNull(recorded());
		assertFalse(Files.exists(avatar(second)));
		assertArrayEquals(placeholder(), shownImage(browser));
	}

	@Test
	void selectsAStoredFileAndNeverServesAMissingOrPathName() throws IOException {
		Browser browser = signedIn(false);
		// avatar("") resolves to the avatars folder itself, which is created so a file can be put
		// there before it is chosen.
		Files.createDirectories(avatar(""));
		Files.write(avatar("chosen.png"), image("png", 10, 10));
		browser.post("/userProfile/image", "value", "chosen.png");
		assertEquals("chosen.png", recorded());
		assertArrayEquals(Files.readAllBytes(avatar("chosen.png")), shownImage(browser));
		// choosing the current image again keeps its file
		browser.post("/userProfile/image", "value", "chosen.png");
		assertArrayEquals(Files.readAllBytes(avatar("chosen.png")), shownImage(browser));

		// When the file behind the setting is removed, the image request serves the placeholder
		// and also clears the recorded name.
		Files.delete(avatar("chosen.png"));
		assertArrayEquals(placeholder(), shownImage(browser));
		assertNull(recorded());

		// A name with a parent-directory segment is neither recorded nor served, even though it
		// points back into the avatars folder.
		browser.post("/userProfile/image", "value", "../avatars/x.png");
		assertArrayEquals(placeholder(), shownImage(browser));
		assertNull(recorded());
	}
}

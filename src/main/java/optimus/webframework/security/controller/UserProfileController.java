/*
 * Shows the current user's profile page and manages the profile image, whose name is kept in the
 * user's settings and copied into the security context's principal. An image name is either a
 * classpath path under /images/avatars or a bare file name in the storage service's avatars
 * folder. loadProfileImage and deleteProfileImage tell the two kinds apart the same way and refuse
 * names with path parts. Uploads are decoded, shrunk to a thumbnail and saved as PNG under a
 * random name before the settings change. After each settings change, postProcessImageChange
 * replaces the authentication so later requests see the new name.
 */
package optimus.webframework.security.controller;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.UUID;

import javax.imageio.ImageIO;

import optimus.webframework.core.json.JsonResponse;
import optimus.webframework.core.service.FileStorageService;
import optimus.webframework.core.service.MessageSourceService;
import optimus.webframework.core.utils.ImageUtils;
import optimus.webframework.security.context.SecuredComponent;
import optimus.webframework.security.core.TenantUser;
import optimus.webframework.security.core.web.auth.TenantUsernamePasswordAuthenticationToken;
import optimus.webframework.security.model.User;
import optimus.webframework.security.model.UserSettings;
import optimus.webframework.security.service.SecuritySettingsService;
import optimus.webframework.security.service.UserService;
import optimus.webframework.security.service.UserSettingsService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * The user profile controller.
 *
 */
@Controller
public class UserProfileController extends SecuredComponent {

	private static final String IMAGE_FORMAT_ERROR_CODE = "security.userProfileController.invalidImage";
	private static final String IMAGE_FORMAT_ERROR_MSG = "The file content is not a "
            + "supported image format. Please try a JPEG, GIF or PNG file.";
	
	/**
	 * Folder name used both in classpath paths (/images/avatars) and as the storage subfolder for
	 * uploads.
	 */
	private static final String AVATARS = "avatars";
	
	/**
	 * Served whenever the user has no image or the named one cannot be loaded.
	 */
	@Value("classpath:static/images/User.png")
	private Resource defaultProfileImage;

	@Autowired
	private UserService userService;

	@Autowired
	private ResourceLoader resourceLoader;

	@Autowired
	private FileStorageService fileStorageService;

	@Autowired
	private UserSettingsService userSettingsService;

	@Autowired
	private MessageSourceService messageSourceService;

	@Autowired
	private SecuritySettingsService securitySettingsService;

	private static final Logger logger = LoggerFactory.getLogger(UserProfileController.class);

	@GetMapping("/userProfile")
	public String userProfile(ModelMap model) {

		logger.debug("Received GET request to show the user profile.");

		TenantUser currUser = this.getCurrentUser();
		if(currUser == null) {
			return "home";
		}

		// Profile values come from the stored user record rather than from the principal.
		User user = this.userService.get(currUser.getTenantId(), currUser.getUsername(),
				false);
		model.put("tenantId", user.getTenantId());
		model.put("userName", user.getUsername());
		model.put("fullName", user.getFullname());
		model.put("emailAddr", user.getEmail());
		// Without full authentication the change-password option is hidden, whatever the tenant
		// setting says.
		if(!this.isFullyAuthenticated()) {
			model.put("changePassword", false);
		} else {
			model.put("changePassword", this.securitySettingsService
					.getSettings(user.getTenantId()).isChangePasswordEnabled());
		}

		return "security/profile";
	}

	@GetMapping("/userProfile/image")
	public @ResponseBody ResponseEntity<Resource> getProfileImage() {

		logger.debug("Received GET request to get the user image.");

		TenantUser currUser = this.getCurrentUser();
		Resource resource = null;
		if(currUser != null) {
			String imageName = currUser.getProfileImage();
			if(StringUtils.hasText(imageName)) {
				resource = this.loadProfileImage(imageName);
				// A stored name that does not load means the setting is stale, so it is cleared
				// and the principal is updated. A failure to save the setting is only logged, so
				// the default image is still served.
				if(resource == null || !resource.exists()) {
					/* User settings has wrong value. Set it to null and post
					 * process image change (update authentication/principal) */
					try {
						this.updateUserSettings(currUser, null);
					} catch(Exception x) {
						logger.error("Failed to update user settings", x);
					}
					this.postProcessImageChange(null);
				}
			}
		}

		if(resource == null || !resource.exists()) {
			resource = this.defaultProfileImage;
		}

		HttpHeaders headers = new HttpHeaders();
		// The content type is declared as PNG whichever resource is returned; no-cache makes the
		// browser revalidate, so a changed image is not shown from a stale cache.
		headers.setContentType(MediaType.IMAGE_PNG);
		headers.setCacheControl(CacheControl.noCache().getHeaderValue());
		
		return ResponseEntity.ok().headers(headers).body(resource);
	}
	
	/**
	 * A non-empty value selects that image name, and an empty value clears the current image. The
	 * old uploaded file is deleted only after the settings are saved, and only when the name
	 * actually changes. With no current image and an empty value, the response is returned with
	 * neither success nor error set.
	 */
	@PostMapping("/userProfile/image")
	public @ResponseBody JsonResponse setProfileImage(@RequestParam(name="value") String imageName) {

		logger.debug("Received POST request to set the user image.");

		JsonResponse response = new JsonResponse();

		TenantUser currUser = this.getCurrentUser();
		if(currUser != null) {
			if(StringUtils.hasText(imageName)) {
				try {
					this.updateUserSettings(currUser, imageName);
				} catch(Exception x) {
					logger.error("Failed to update user settings", x);
					response.setError(x);
					return response;
				}
				
				if(!imageName.equals(currUser.getProfileImage())) {
					this.deleteProfileImage(currUser.getProfileImage());
				}
				this.postProcessImageChange(imageName);				
				response.setSuccess(null);
			} else {
				imageName = currUser.getProfileImage();
				if(StringUtils.hasText(imageName)) {
					/* User wants to clear profile image */
					try {
						this.updateUserSettings(currUser, null);
					} catch(Exception x) {
						logger.error("Failed to update user settings", x);
						response.setError(x);
						return response;
					}
					
					this.deleteProfileImage(imageName);
					this.postProcessImageChange(null);
					response.setSuccess(null);
				}
			}
		}

		return response;
	}

	@PostMapping("/userProfile/image/upload")
	public @ResponseBody JsonResponse uploadProfileImage(@RequestParam("file") MultipartFile file) {

		logger.debug("Received POST request to save a user image.");
		
		JsonResponse response = new JsonResponse();

		TenantUser currUser = this.getCurrentUser();
		if(currUser != null) {
			BufferedImage image;
			try {
				// ImageIO.read returns null rather than throwing when no reader recognises the
				// content, so both the exception and the null case give the same format message.
				try(InputStream input = file.getInputStream()) {
					image = ImageIO.read(input);
				}
			} catch(Exception x) {
				logger.error("Failed to read image", x);
				response.setError(messageSourceService.getMessage(IMAGE_FORMAT_ERROR_CODE,
						IMAGE_FORMAT_ERROR_MSG));
				return response;
			}
			if(image == null) {
				logger.error("Unsupported image format in file '{}'.", 
						Paths.get(file.getOriginalFilename()).getFileName());
				response.setError(messageSourceService.getMessage(IMAGE_FORMAT_ERROR_CODE,
						IMAGE_FORMAT_ERROR_MSG));
				return response;
			}
			
			/* Note that avatars are saved as thumbnails */
			try {
				// The decoded image is replaced by its thumbnail, so the file stored is the
				// thumbnail and not the upload.
				image = ImageUtils.createThumbnail(image, 200);
			} catch(Exception x) {
				logger.error("Failed to create thumbnail", x);
				response.setError(x);
				return response;
			}
			
			// A random UUID name keeps uploads apart and passes isStorageFileName, since it has no
			// path parts.
			String imageName = UUID.randomUUID().toString() + ".png";
			File relPath = new File(AVATARS, imageName);
			try {
				this.fileStorageService.saveFile(image, relPath.getPath(), "png", true);
			} catch(Exception x) {
				logger.error("Failed to save image", x);
				response.setError(x.getMessage());
				return response;
			}
			
			try {
				this.updateUserSettings(currUser, imageName);
			} catch(Exception x) {
				/* Avoid an orphan image file in case of error */
				this.deleteProfileImage(imageName);
				logger.error("Failed to update user settings", x);
				response.setError(x);
				return response;
			}
			
			// The previous image is removed only once the new name is saved; deleteProfileImage
			// skips null, classpath and invalid names.
			this.deleteProfileImage(currUser.getProfileImage());
			this.postProcessImageChange(imageName);			
			response.setSuccess(null);
		}

		return response;
	}
	
	/**
	 * Returns null for empty names. It also returns null for classpath names that, after
	 * cleanPath, do not start with /images/avatars/ or still contain '..', for example
	 * /images/avatars/../secret, which becomes /images/secret. Null is likewise returned for
	 * storage names with path parts, for missing files and for files that cannot be read.
	 */
	private Resource loadProfileImage(String imageName) {
		
		if(!StringUtils.hasText(imageName)) {
			return null;
		}
		
		/* A resource relative to /static/images/avatars ? */
		if(imageName.startsWith("/images/" + AVATARS)) {
			String path = StringUtils.cleanPath(imageName);
			if(!path.startsWith("/images/" + AVATARS + "/") || path.contains("..")) {
				return null;
			}
			return this.resourceLoader.getResource("classpath:static" + path);
		}
		
		/* An uploaded image in the storage location */
		if(!isStorageFileName(imageName)) {
			return null;
		}
		try {
			Resource resource = this.fileStorageService.loadFile(
					new File(AVATARS, imageName).getPath());
			if(resource == null || !resource.exists()) {
				return null;
			} else {
				// The file is decoded only as a check: any exception makes the method return null,
				// so an unreadable file counts as missing, and getFile throws for a resource not
				// on the file system.
				ImageIO.read(resource.getFile());
				return resource;
			}
		} catch(Exception x) {
			return null;
		}
	}
	
	/**
	 * Classpath images are never deleted; only bare storage names are removed, and failures are
	 * logged rather than thrown so they do not abort the caller.
	 */
	private void deleteProfileImage(String imageName) {
		
		if(!StringUtils.hasText(imageName)) {
			return;
		}
		
		/* A resource relative to /static/images/avatars ? */
		if(imageName.startsWith("/images/" + AVATARS)) {
			return;
		}
		
		/* An uploaded image in the storage location */
		if(!isStorageFileName(imageName)) {
			logger.warn("Ignoring invalid image name '{}'", imageName);
			return;
		}
		try {
			this.fileStorageService.deleteFile(new File(AVATARS, imageName).getPath());
		} catch(Exception x) {
			logger.warn("Failed to delete physical image", x);
		}
	}
	
	/**
	 * A name passes only when File.getName leaves it unchanged, it holds no slash or backslash,
	 * and it is not . or ..; for example 'a.png' passes, while 'x/a.png' fails because getName
	 * gives 'a.png'.
	 */
	private static boolean isStorageFileName(String imageName) {
		String name = new File(imageName).getName();
		return name.equals(imageName) && !name.contains("/") && !name.contains("\\")
				&& !".".equals(name) && !"..".equals(name);
	}
	
	/**
	 * Loads the user's settings, sets or removes the profile image entry and saves them back; a
	 * null or blank name removes the entry. Exceptions from the settings service reach the
	 * callers, which decide how to report them.
	 */
	private void updateUserSettings(TenantUser user, String imageName) {
		
		if(user == null) {
			return;
		}

		String tenantId = user.getTenantId();
		String userName = user.getUsername();
		Properties settings = this.userSettingsService.getSettings(tenantId, userName);
		if(StringUtils.hasText(imageName)) {
			settings.setProperty(UserSettings.PROFILE_IMAGE, imageName);
		} else {
			settings.remove(UserSettings.PROFILE_IMAGE);
		}
		this.userSettingsService.saveSettings(tenantId, userName, settings);
	}
	
	/**
	 * Copies every principal field except the image name into a new TenantUser and replaces the
	 * authentication, keeping its credentials and authorities. Without this step the session would
	 * keep the old name, and getProfileImage would go on loading that image.
	 */
	private void postProcessImageChange(String imageName) {
		TenantUser user = this.getCurrentUser();
		Authentication auth = this.getAuthentication();

		if(user != null && auth != null) {
			/* Change authentication and principal with the new profile image */
			TenantUser principal = new TenantUser(user.getTenantId(), user.getTenantName(),
					user.getUsername(), user.getPassword(), user.getDisplayName(),
					imageName, user.getMaxSessions(), user.isEnabled(), user.isAccountNonLocked(),
					user.isAccountNonExpired(), user.isCredentialsNonExpired(), user.getAuthorities());
			SecurityContextHolder.getContext().setAuthentication(
					new TenantUsernamePasswordAuthenticationToken(principal,
							auth.getCredentials(), auth.getAuthorities()));
		}
	}

}

/*
 * Builds a tree of permissions: the constructor takes the finished children and points each at the
 * new parent, so trees are built bottom-up and can be walked both ways.
 */
package optimus.webframework.core.permission;

/**
 * A permission with its child permissions; a child knows its parent.
 */
public class Permission {

	private final String id;
	private Permission parentPermission;
	private final Permission[] childPermissions;

	public Permission(String id, Permission... childPermissions) {
		this.id = id;
		this.childPermissions = childPermissions;
		for (Permission child : childPermissions) {
			// A child passed to two parents keeps only the last one as its parent.
			child.parentPermission = this;
		}
	}

	public String getId() {
		return id;
	}

	public boolean hasParentPermission() {
		return parentPermission != null;
	}

	public Permission getParentPermission() {
		return parentPermission;
	}

	public boolean hasChildPermissions() {
		// A call with no children gives a zero-length array, so a leaf answers false here.
		return childPermissions.length > 0;
	}

	public Permission[] getChildPermissions() {
		return childPermissions;
	}

}

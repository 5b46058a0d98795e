/*
 * Holds a signed-in user's details as plain string fields filled through setters. Only userId,
 * parentId and customNumber have getters here, so the other fields can be set from outside but not
 * read back.
 */
package cn.zalvozo.operation.management.engine.data;

/**
 * 登录用户信息
 * 
 */
public class UserBean {

	private String userId;
	private String userName;
	private String createDate;
	private String department;
	private String parentId;
	private String status;
	private String systemType;
	private String customNumber;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}

	public String getCustomNumber() {
		return customNumber;
	}
}

/*
 * Mutable bean describing a game role and its server, with methods that join the current field
 * values into query-string fragments. Each fragment starts with '&' so it can be appended to an
 * existing parameter string. Text fields default to "", except server area and group, which
 * default to "1". Values are concatenated as they are, so a null set through a setter appears as
 * "null" in the output.
 */
package com.selteto.common.model;

public class RoleInfo {

    private String serverId = "";
    private String serverName = "";
    private String roleId = "";
    private String roleName = "";
    private String roleLevel = "";
    private String vipLevel = "";
    private String roleBalance = "";
    private String roleGender = "";
    private String rolePower = "";
    private String partyId = "";
    private String partyName = "";
    private String professionId = "";
    private String profession = "";
    private String partyRoleId = "";
    private String partyRoleName = "";
    private String friendList = "";
    /**
     * Defaults of "1" make the area and group keys carry a value in every fragment even when never
     * set.
     */
    private String serverArea = "1";
    private String serverGroup = "1";
    private String appServerId = "";
    private String roleCreateTime = "";

    /**
     * Integer flag, 1 by default; this class stores it but never reads it for any fragment.
     */
    private int isValid = 1;

    public int getIsValid() {
        return isValid;
    }

    public void setIsValid(int isValid) {
        this.isValid = isValid;
    }
    /**
     * Set and read only through its accessors, and included in no fragment.
     */
    private int mProsperity;

    public String getServerArea() {
        return serverArea;
    }

    public void setServerArea(String serverArea) {
        this.serverArea = serverArea;
    }

    public String getServerGroup() {
        return serverGroup;
    }

    public void setServerGroup(String serverGroup) {
        this.serverGroup = serverGroup;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }

    public String getRoleBalance() {
        return roleBalance;
    }

    public void setRoleBalance(String roleBalance) {
        this.roleBalance = roleBalance;
    }

    public String getRoleGender() {
        return roleGender;
    }

    public void setRoleGender(String roleGender) {
        this.roleGender = roleGender;
    }

    public String getRolePower() {
        return rolePower;
    }

    public void setRolePower(String rolePower) {
        this.rolePower = rolePower;
    }

    public String getPartyId() {
        return partyId;
    }

    public void setPartyId(String partyId) {
        this.partyId = partyId;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public String getProfessionId() {
        return professionId;
    }

    public void setProfessionId(String professionId) {
        this.professionId = professionId;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public String getPartyRoleId() {
        return partyRoleId;
    }

    public void setPartyRoleId(String partyRoleId) {
        this.partyRoleId = partyRoleId;
    }

    public String getPartyRoleName() {
        return partyRoleName;
    }

    public void setPartyRoleName(String partyRoleName) {
        this.partyRoleName = partyRoleName;
    }

    public String getFriendList() {
        return friendList;
    }

    public void setFriendList(String friendList) {
        this.friendList = friendList;
    }

    public String getAppServerId() {
        return appServerId;
    }

    public void setAppServerId(String appServerId) {
        this.appServerId = appServerId;
    }

    public String getRoleCreateTime() {
        return roleCreateTime;
    }

    public void setRoleCreateTime(String roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }

    public void setProsperity(int prosperity) {
        mProsperity = prosperity;
    }

    public int getProsperity() {
        return mProsperity;
    }

    /**
     * Session-start fragment with tp=start and online_time=0. Example: with serverId "s1", roleId
     * "r9" and other fields left at their defaults, it begins
     * "&server_id=s1&server_name=&server_area=1&server_group=1&role_id=r9".
     */
    public String getStartParams() {
        return "&server_id=" + this.serverId + "&server_name=" + this.serverName +
                "&server_area=" + this.serverArea + "&server_group=" + this.serverGroup +
                "&role_id=" + this.roleId + "&role_level=" + this.roleLevel +
                "&vip_level=" + this.vipLevel + "&role_power=" + this.rolePower + "&tp=start&online_time=0";
    }

    /**
     * Same keys as the start fragment, with tp=end and online_time fixed at 0 rather than a
     * measured time.
     */
    public String getEndParams() {
        return "&server_id=" + this.serverId + "&server_name=" + this.serverName +
                "&server_area=" + this.serverArea + "&server_group=" + this.serverGroup +
                "&role_id=" + this.roleId + "&role_level=" + this.roleLevel +
                "&vip_level=" + this.vipLevel + "&role_power=" + this.rolePower + "&tp=end&online_time=0";
    }

    /**
     * Same keys again, with tp=heartbeat and a fixed online_time of 60.
     */
    public String getHeartBeatParams() {
        return "&server_id=" + this.serverId + "&server_name=" + this.serverName +
                "&server_area=" + this.serverArea + "&server_group=" + this.serverGroup +
                "&role_id=" + this.roleId + "&role_level=" + this.roleLevel +
                "&vip_level=" + this.vipLevel + "&role_power=" + this.rolePower + "&tp=heartbeat&online_time=60";
    }

    /**
     * Order fragment: area, group and role levels and power only, without server or role ids and
     * names.
     */
    public String getOrderParams() {
        return "&server_area=" + this.serverArea + "&server_group=" + this.serverGroup +
                "&role_level=" + this.roleLevel +
                "&vip_level=" + this.vipLevel + "&role_power=" + this.rolePower;
    }

    /**
     * Uses camelCase keys, unlike the other fragments, and adds names, balance, gender, party,
     * profession and friend list, but leaves out area and group.
     */
    public String getQueryParams() {
        return "&serverId=" + this.serverId + "&serverName=" + this.serverName +
                "&roleId=" + this.roleId + "&roleName=" + this.roleName +
                "&roleLevel=" + this.roleLevel +
                "&vipLevel=" + this.vipLevel + "&roleBalance=" + this.roleBalance + "&roleGender=" + this.roleGender + "&rolePower=" + this.rolePower
                + "&partyId=" + this.partyId + "&partyName=" + this.partyName + "&professionId=" + this.professionId
                + "&profession=" + this.profession + "&partyRoleId=" + this.partyRoleId + "&partyRoleName=" + this.partyRoleName
                + "&friendList=" + this.friendList;
    }

    /**
     * Minimal fragment with just area, group, server id and role id.
     */
    public String getCommonParams() {
        return "&server_area=" + this.serverArea + "&server_group=" + this.serverGroup +
                "&server_id=" + this.serverId +
                "&role_id=" + this.roleId;

    }
}

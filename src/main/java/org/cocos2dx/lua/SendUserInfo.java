/*
 * Forwards a role event from Lua, given as a JSON string, to the JHTools platform as
 * JHToolsUserExtraData. Parsing and submission run later on the UI thread, so handle returns "" at
 * once and no parse or submission error ever reaches the caller.
 */
package org.cocos2dx.lua;

import android.util.Log;

import com.jhtools.sdk.JHToolsUserExtraData;
import com.jhtools.sdk.platform.JHToolsPlatform;

import org.json.JSONException;
import org.json.JSONObject;

// 参数: role_id, role_name, role_level, zone_id, server_name, money_yb, role_createtime, data_type=0:角色创建 1:升级 2:退出
class SendUserInfo implements IHandler {
    @Override
    public String handle(AppInterface ai, String method, final String joParam, String callback ) throws Exception {
        ai._activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(joParam);
                    Log.e("json_obj_SendUserInfo=", jsonObject.toString());
                    // getString throws JSONException when a key is absent, so a missing field
                    // among any read here aborts the whole submission.
                    String jh_dataType = jsonObject.getString("data_type");
                    int int_jh_datatype = 0;
                    // The data_type strings "0", "1" and "2" map to SDK types 2, 3 and 4; any
                    // other string leaves 0, which is still submitted.
                    if (jh_dataType.equals("0"))
                        int_jh_datatype = 2;//创建角色
                    else if (jh_dataType.equals("1"))
                        int_jh_datatype = 3; ///升级
                    else if (jh_dataType.equals("2"))
                        int_jh_datatype = 4;


                    final JHToolsUserExtraData extraData = new JHToolsUserExtraData();
                    extraData.setDataType(int_jh_datatype);//这个需要根据游戏内逻辑去调用
                    // money_yb, role_createtime and zone_id must be whole numbers in range; any other
                    // value throws NumberFormatException, caught below, so nothing is submitted.
                    extraData.setMoneyNum(Integer.valueOf(jsonObject.getString("money_yb")));//虚拟货币余量或者VIP等级等
                    extraData.setRoleCreateTime(Long.valueOf(jsonObject.getString("role_createtime")));//角色创建时间
                    extraData.setRoleID(jsonObject.getString("role_id"));//角色ID
                    extraData.setRoleName(jsonObject.getString("role_name"));//角色名称
                    extraData.setRoleLevel(jsonObject.getString("role_level"));//角色等级
                    // The level-change time is the current time in whole seconds, e.g. 1234567 ms
                    // becomes 1234; it is not taken from the Lua parameters.
                    extraData.setRoleLevelUpTime(System.currentTimeMillis() / 1000);//角色等级变化时间
                    extraData.setServerID(Integer.valueOf(jsonObject.getString("zone_id")));//游戏区域ID
                    extraData.setServerName(jsonObject.getString("server_name"));//游戏区域名字
                    // Reached only after every field above was set without throwing.
                    JHToolsPlatform.getInstance().submitExtraData(extraData);
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });

        return "";
    }
}

/*
 * One Lua-callable operation; its returned string goes back to Lua, and any exception it throws
 * becomes "" in AppInterface.call.
 */
package org.cocos2dx.lua;

// 一个 Lua 调用的处理者，由 AppInterface 按方法名分发
interface IHandler {
    String handle(AppInterface ai, String method, String params, String callback) throws Exception;
}

/*
 * Runs a blocking TCP listener on port 36152 and forwards each received line to the page.
 * getInstance keeps one shared Server, marks it running on first creation, and always swaps in the
 * caller's context, which receive reads for every report. receive never returns: it opens the
 * listening socket and accepts connections one after another, reading a single line from each. On
 * any failure it reports an error, closes everything, waits ten seconds and starts over.
 */
package com.dorrobex.moduleGps;

import android.widget.Toast;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务端代码
 */
public class Server {

    public static Server instance;

    /**
     * Double-checked creation, so only the first caller builds the instance and sets running; the
     * context assignment below runs on every call.
     */
    public static Server getInstance(UZModuleContext jsContext) {
        if (instance == null) {
            synchronized (Server.class) {
                if (instance == null) {
                    instance = new Server(jsContext);
                    running = true;
                }
            }
        }
        moduleContext = jsContext;
        return instance;
    }

    public Server(UZModuleContext jsContext) {
        moduleContext = jsContext;
    }

    //jsContent jsContext 相关对象
    public static boolean running = false;
    public static UZModuleContext moduleContext = null;

    public void receive() {
        Socket socket = null;
        // One object is reused for every report, so keys persist: an error report after a gpio
        // report still carries the old gpio value, while a gpio report removes any earlier error.
        JSONObject ret = new JSONObject();

        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        ServerSocket server = null;
        // 出错后关闭连接，10秒后重新启动监听
        while (true) {
            try {
                try {
                    // 创建监听端口
                    server = new ServerSocket(36152);
                    System.out.println("服务启动，监听端口36152");

                } catch (IOException e1) {
                    ret.put("error", "启动socket server失败!!!!!!!!!!!!!!!!!!!!!!!");
                    moduleContext.success(ret, false);
                    server = null;
                }

                if (server != null) {
                    while (true) {
                        Toast.makeText(moduleContext.getContext(), "ssss启动线程...", Toast.LENGTH_SHORT).show();
                        //侦听并接受客户端的连接
                        System.out.println("等待客户端连接");
                        // The previous connection is closed before the next accept, so at most one
                        // client socket is open at a time.
                        if (socket != null) socket.close();
                        socket = server.accept();
                        System.out.println("收到请求");
                        is = socket.getInputStream();
                        isr = new InputStreamReader(is);
                        br = new BufferedReader(isr);
                        // Only the first line of each connection is read; anything after it is
                        // dropped when that socket is closed on the next pass.
                        String str = br.readLine();
                        if (str != null) {
                            System.out.println(str);
                            ret.remove("error");
                            ret.put("gpio", str);
                            moduleContext.success(ret, false);
                        }
                    }
                }

            } catch (IOException e) {
                try {
                    ret.put("error", "socket server起来了, 但是收数据失败!");
                    moduleContext.success(ret, false);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            } catch (JSONException e) {
                try {
                    ret.put("error", "json解析失败!");
                    moduleContext.success(ret, false);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            } finally {
                try {
                    // Closing the listening socket here frees the port, so the next pass of the
                    // outer loop can bind it again.
                    if (server != null) server.close();
                    if (socket != null) socket.close();
                    if (is != null) is.close();
                    if (isr != null) isr.close();
                    if (br != null) br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

    }
}

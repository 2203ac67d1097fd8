package com.melnetix.nakedking1googleF;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

public class HttpTask extends AsyncTask {
    final MyGame game;

    public HttpTask(MyGame g) {
        this.game = g;
    }

    protected String fetchUrl(String... params) {
        StringBuilder sb = new StringBuilder();
        String baseUrl = this.game.serverUrl;
        if (GameView.saveSlot == 4 || GameView.saveSlot == 3 || GameView.saveSlot == 9) {
            baseUrl = String.valueOf(baseUrl) + GameData.serverPaths[GameView.saveSlot];
        } else {
            baseUrl = String.valueOf(baseUrl) + GameData.serverPaths[GameView.saveSlot];
            if (params[0] != null) {
                baseUrl = String.valueOf(baseUrl) + "?" + params[0];
            }
            if (params[1] != null) {
                baseUrl = String.valueOf(baseUrl) + "&" + params[1];
            }
            if (params[2] != null) {
                baseUrl = String.valueOf(baseUrl) + "&" + params[2];
            }
        }
        MMain.printLog("URL :" + baseUrl);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl).openConnection();
            if (conn != null) {
                if (GameView.saveSlot == 5 || GameView.saveSlot == 7 || GameView.saveSlot == 12) {
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write(this.game.getPostData());
                    out.close();
                } else {
                    conn.setConnectTimeout(10000);
                    conn.setUseCaches(false);
                }
                if (conn.getResponseCode() == 200) {
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    if (GameView.saveSlot == 4 || GameView.saveSlot == 3 || GameView.saveSlot == 9) {
                        while (true) {
                            String line = buffer.readLine();
                            if (line == null) {
                                GameView.saveName = sb.toString().trim();
                                break;
                            }
                            sb.append(line + '\n');
                        }
                    } else if (GameView.saveSlot == 14) {
                        while (true) {
                            String line = buffer.readLine();
                            if (line == null) {
                                break;
                            }
                            MMain.fps = Integer.parseInt(line);
                        }
                    } else if (GameView.saveSlot == 2 || GameView.saveSlot == 8 || GameView.saveSlot == 13 || GameView.saveSlot == 10) {
                        while (true) {
                            String line = buffer.readLine();
                            if (line == null) {
                                GameView.saveName = sb.toString().trim();
                                break;
                            }
                            sb.append(line);
                        }
                    } else {
                        GameView.saveName = sb.append(Objects.toString(buffer.readLine(), "")).toString().trim();
                    }
                    buffer.close();
                }
                conn.disconnect();
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        MMain.printLog(String.valueOf(GameData.serverPaths[GameView.saveSlot]) + " : TASK RESULT ============================" + GameView.saveName);
        return GameView.saveName;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return fetchUrl((String[]) params);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}

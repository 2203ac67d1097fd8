/*
 * Runs one HTTP request to the game server on an AsyncTask background thread, choosing the path,
 * method and reply parsing from the static GameView.requestCode. fetchUrl builds the URL from
 * game.serverUrl and GameData.serverPaths and sends POST data for some codes. It writes the parsed
 * reply into the static GameView.replyText, except for code 14, which sets MMain.fps instead.
 * requestCode must be set before execute and must stay the same while the task runs, because it is
 * read again at each step.
 */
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
        String url = this.game.serverUrl;
        // Codes 3, 4 and 9 use the bare path. The others add up to three query parameters, so
        // params needs at least three entries; for example, {"a=1", null, "c=3"} gives
        // path?a=1&c=3.
        if (GameView.requestCode == 4 || GameView.requestCode == 3 || GameView.requestCode == 9) {
            url = url + GameData.serverPaths[GameView.requestCode];
        } else {
            url = url + GameData.serverPaths[GameView.requestCode];
            if (params[0] != null) {
                url = url + "?" + params[0];
            }
            if (params[1] != null) {
                url = url + "&" + params[1];
            }
            if (params[2] != null) {
                url = url + "&" + params[2];
            }
        }
        MMain.printLog("URL :" + url);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn != null) {
                // Codes 5, 7 and 12 POST the bytes from game.getPostData(); the others stay GET
                // with a 10-second connect timeout and no caching.
                if (GameView.requestCode == 5 || GameView.requestCode == 7 || GameView.requestCode == 12) {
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
                    // For these codes every line is kept with its newline, and only the outer
                    // whitespace is trimmed.
                    if (GameView.requestCode == 4 || GameView.requestCode == 3 || GameView.requestCode == 9) {
                        while (true) {
                            String line = buffer.readLine();
                            if (line == null) {
                                GameView.replyText = sb.toString().trim();
                                break;
                            }
                            sb.append(line + '\n');
                        }
                    } else if (GameView.requestCode == 14) {
                        while (true) {
                            String line = buffer.readLine();
                            if (line == null) {
                                break;
                            }
                            // Each line overwrites MMain.fps, so the last number wins; a line that
                            // is not a number throws, which ends the request in the catch below.
                            MMain.fps = Integer.parseInt(line);
                        }
                    } else if (GameView.requestCode == 2 || GameView.requestCode == 8 || GameView.requestCode == 13 || GameView.requestCode == 10) {
                        while (true) {
                            String line = buffer.readLine();
                            if (line == null) {
                                GameView.replyText = sb.toString().trim();
                                break;
                            }
                            sb.append(line);
                        }
                    } else {
                        // Any other code keeps only the first line, or an empty string when the
                        // body is empty.
                        GameView.replyText = sb.append(Objects.toString(buffer.readLine(), "")).toString().trim();
                    }
                    buffer.close();
                }
                conn.disconnect();
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        // When the response is not 200 or an exception occurs, replyText is left unchanged, so the
        // previous reply is logged and returned.
        MMain.printLog(GameData.serverPaths[GameView.requestCode] + " : TASK RESULT ============================" + GameView.replyText);
        return GameView.replyText;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The cast needs the varargs array itself to be a String[], so callers must pass a String
        // array to execute.
        return fetchUrl((String[]) params);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}

/*
 * Handles a chat command that asks a remote image API for up to five pictures matching a tag,
 * caches each picture on disk by its PID, and replies with one forward message. onCommand builds
 * the request URL, sendGet fetches the JSON text, and download fills the cache only when a file is
 * missing. Each result adds a caption node and an image node, and any exception becomes an ERROR
 * text reply.
 */
package io.lanvavio.command;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import net.mamoe.mirai.console.command.CommandSender;
import net.mamoe.mirai.console.command.SimpleCommand;
import net.mamoe.mirai.console.command.java.JSimpleCommand;
import net.mamoe.mirai.message.data.ForwardMessage;
import net.mamoe.mirai.message.data.ForwardMessageBuilder;
import net.mamoe.mirai.message.data.Image;
import net.mamoe.mirai.message.data.PlainText;
import net.mamoe.mirai.utils.ExternalResource;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class Setu extends JSimpleCommand {
    /**
     * Single shared command object; its owner is the plugin's own INSTANCE.
     */
    public static final Setu INSTANCE = new Setu();
    public Setu() {
        super(io.lanvavio.Setu.INSTANCE, "setu");
        this.setDescription("获取涩图!!!");
    }

    @SimpleCommand.Handler
    public void onCommand(CommandSender sender, String message, int num) {
        // Only the upper bound is checked, so num 6 is refused before any request is sent.
        if(num>5) {
            sender.sendMessage("ERROR:num最大为5");
            return;
        }
        try {
            /*执行请求*/
            String reqUrl = System.getProperty("setu.api", "https://api.lolicon.app")+"/setu/v2?tag="+URLEncoder.encode(message, "UTF-8")+"&num="+num+"&size=regular";
            // A malformed body or a missing data array throws here or on the next lines and lands
            // in the catch below.
            JSONObject json = JSONObject.parseObject(sendGet(reqUrl));
            JSONArray result = json.getJSONArray("data");
            if(result.isEmpty()) {
                sender.sendMessage("ERROR:tag "+message+" not found.");
                return;
            }
            // Built for the sender's subject, the same contact the images are uploaded to.
            ForwardMessageBuilder builder = new ForwardMessageBuilder(sender.getSubject());
            for (Object o : result) {
                JSONObject obj = (JSONObject) o;
                String msg = "Title:"+obj.getString("title");
                msg+="\r\nAuthor:"+obj.getString("author");
                msg+="\r\nPID:"+obj.getString("pid");
                // Files are keyed by PID alone, so a file already on disk is reused without a new
                // download.
                String filename = "/root/setu_cache/"+obj.getString("pid")+".jpg";
                File file = new File(filename);
                if(!file.exists())
                    download(obj.getJSONObject("urls").getString("regular"),file);
                // Uploads happen one by one inside the loop, so a single failed upload aborts the
                // whole reply.
                Image image = ExternalResource.uploadAsImage(file, sender.getSubject());
                msg+="\r\nURL:"+obj.getJSONObject("urls").getString("regular");
                // Each result adds two nodes in order, caption text then image, under the same
                // sender id and name.
                builder.add(2854196310L,"Q群管家",new PlainText(msg));
                builder.add(2854196310L,"Q群管家",image);
            }
            ForwardMessage forward = builder.build();
            sender.sendMessage(forward);
        }catch(Exception e){
            // Failures are reported to the chat instead of propagating to the console.
            sender.sendMessage("ERROR:"+e.getMessage());
        }

    }

    //获取图片
    private static void download(String urlString, File file) throws Exception {
        // 构造URL
        URL url = new URL(urlString);
        // 打开连接
        URLConnection con = url.openConnection();
        // 输入流
        InputStream is = con.getInputStream();
        // 1K的数据缓冲
        byte[] bs = new byte[1024];
        // 读取到的数据长度
        int len;
        // 输出的文件流
        file.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(file, true);
        try {
            // 开始读取
            while ((len = is.read(bs)) != -1) {
                // Only len bytes are written, because the last read may fill the buffer partly.
                os.write(bs, 0, len);
            }
        } catch (Exception e) {
            // The caller downloads only when the file is absent, so the partial file is removed
            // before the error is rethrown.
            file.delete();
            throw e;
        } finally {
            // 完毕，关闭所有链接
            os.close();
            // Both streams are closed even when the copy fails.
            is.close();
        }
    }

    //请求api接口
    private static String sendGet(String url) throws Exception {
        // A new client is made per call and closed in finally.
        CloseableHttpClient client = HttpClients.createDefault();
        try {
            //设置url构建参数
            URIBuilder uriBuilder = new URIBuilder(url);
            //拼接出最终的请求url
            HttpGet httpGet = new HttpGet(uriBuilder.build());
            //设置请求头
            httpGet.setHeader(new BasicHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8"));
            //设置客户端接收类型
            httpGet.setHeader(new BasicHeader("Accept", "text/plain;charset=utf-8"));
            //最终执行http请求
            CloseableHttpResponse response = client.execute(httpGet);

            HttpEntity entity = response.getEntity();
            // The status code is not checked; whatever body arrives is decoded as UTF-8 and
            // returned for JSON parsing.
            String result = EntityUtils.toString(entity, "UTF-8");

            response.close();
            return result;
        } finally {
            client.close();
        }
    }
}

/*
 * Shows the friends supplied by UnityHelperActivity in a two-column grid, lets the user pick them,
 * sends a Facebook invite to the picked IDs and uploads the result to a game server. The selection
 * lives in the static UnityHelperActivity.map, keyed by row position with the friend ID as its
 * value. Row clicks add or remove one entry, the top button clears or fills the map, and the send
 * button turns it into the ordered fbId list. The invite callback stores the request data in
 * fields, starts an upload thread that reads them, notifies Unity and closes the activity.
 */
package com.garlelio.yoyo.fbinvite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.morefun.facebookInvite.FaceBook_InviteLib;
import com.morefun.facebookInvite.onFaceBookInvite;
import com.garlelio.yoyo.UnityHelperActivity;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import yoyo.Easy2play.now.R;

public class MyActivity extends FragmentActivity {

    @InjectView(R.id.recycler_view)
    protected RecyclerView mRecyclerView;
    ImageButton cancleSelect, sendInvite;//取消全选，发送邀请
    private int spanCount = 2;//获取一个2列的网格视图管理器
    private List<Friend> mFriendsList = new ArrayList<>();
    private FriendAdapter mFriendAdapter;
    Friend friend;
    List<String> fbId;
    String requstId = "";
    String fbUserId = "";
    String friendId = "";
    /**
     * Toggle state of the select button: 0 means the next press clears everything, and 1 means it
     * selects every friend. It starts at 0, so the first press clears.
     */
    int allAndCancle = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, hence this call ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_main);
        //绑定控件
        ButterKnife.inject(this);
        //初始化对象
        fbId = new ArrayList<>();
        cancleSelect = (ImageButton) findViewById(R.id.cancle_selest);//取消全选
        sendInvite = (ImageButton) findViewById(R.id.send_invite);//发送邀请
        cancleSelect.setOnClickListener(new ClickListener());
        sendInvite.setOnClickListener(new ClickListener());

        //生成好友列表数据
        for (int i = 0; i < UnityHelperActivity.urlPicture.length; i++) {
            // One Friend per picture URL only fixes the list size; the adapter reads names and
            // avatars from UnityHelperActivity by position, not from these objects.
            friend = new Friend();
            friend.setName(UnityHelperActivity.urlPicture[i]);
            mFriendsList.add(friend);


        }
        //绑定布局管理器
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(spanCount,
                StaggeredGridLayoutManager.VERTICAL));
//给RecycleView设置适配器
        mFriendAdapter = new FriendAdapter(this);
        mFriendAdapter.setList(mFriendsList);
        mRecyclerView.setAdapter(mFriendAdapter);

        mFriendAdapter.notifyDataSetChanged();

        //RecyclerView的条目的点击事件
        mRecyclerView.addOnItemTouchListener(new ItemClickListener(this,
                mRecyclerView, new ItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                CheckBox cb = (CheckBox) view.findViewById(R.id.image_select);
                fbId = new ArrayList<>();
                // The box's state before this click decides the toggle: an unchecked box adds
                // position mapped to friend ID, and a checked box removes the entry. The box is
                // redrawn from the map on its next bind.
                if (!cb.isChecked()) {
                    UnityHelperActivity.map.put(position, UnityHelperActivity.friendsId.get(position));
                } else {

                    UnityHelperActivity.map.remove(Integer.valueOf(position));


                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

    }

    class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancle_selest://全选和取消全选
                    if (allAndCancle == 0) {
                        // Walks mapSelect by keys 0 to size minus one, so it relies on rows having
                        // been bound from position 0 without gaps.
                        for (int h = 0; h < FriendAdapter.mapSelect.size(); h++) {
                            FriendAdapter.mapSelect.get(h).setChecked(false);
                        }
                        UnityHelperActivity.map.clear();
                        fbId = null;
                        cancleSelect.setBackgroundResource(R.mipmap.fbyq7);
                        allAndCancle=1;
                    } else{
                        fbId=new ArrayList<>();
                        // Selects all by mapping every index of friendsId to its ID, then ticks
                        // each recorded checkbox.
                        for(int i=0;i<UnityHelperActivity.friendsId.size();i++){
                            UnityHelperActivity.map.put(i,UnityHelperActivity.friendsId.get(i));

                        }

                        for (int h = 0; h < FriendAdapter.mapSelect.size(); h++) {
                            FriendAdapter.mapSelect.get(h).setChecked(true);
                        }

                        cancleSelect.setBackgroundResource(R.mipmap.fbyq8);
                        allAndCancle=0;
                    }

                    break;
                case R.id.send_invite://发送邀请
                    if (UnityHelperActivity.map.size() != 0) {
                        fbId = new ArrayList<>();
                        // Collects IDs in index order up to friendsId.size(), so the invite list
                        // follows row order whatever order entries were added in; for example, the
                        // map {2:b, 0:a} yields [a, b].
                        for (int m = 0; m < UnityHelperActivity.friendsId.size(); m++) {
                            if (UnityHelperActivity.map.get(m) != null) {
                                fbId.add(UnityHelperActivity.map.get(m));
                            }
                        }

                        sendInvite();//send friend invite

                    } else {
                        Toast.makeText(MyActivity.this,"Please select friends first", Toast.LENGTH_SHORT).show();

                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void sendInvite() {
        // The object from Friend.getInstance().getCm() is passed here, and the same object
        // receives every activity result in onActivityResult.
        FaceBook_InviteLib.FaceBookInvite(MyActivity.this,
                "充值魔豆获取更多奖励", "魔方开服", fbId,
                Friend.getInstance().getCm(), new onFaceBookInvite() {
                    @Override
                    public void facebookInviteCallback(String inviteJsonData, List<String> sucRequestId) {
                        try {
                            JSONObject inviteJson = new JSONObject(inviteJsonData);
                            requstId = inviteJson.getString("request_id");
                            fbUserId = inviteJson.getString("facebook_userId");
                            friendId = "";
                            // Joins the successful request IDs with commas and then drops the
                            // trailing one: [11, 22] becomes "11,22," and then "11,22". An empty
                            // list leaves an empty string.
                            for (int i = 0; i < sucRequestId.size(); i++) {
                                friendId = friendId + sucRequestId.get(i) + ",";
                            }
                            if (friendId.length() > 0) {
                                friendId = friendId.substring(0, friendId.length() - 1);
                            }


                            // The fields are set before the thread starts, so the upload reads
                            // this invite's values. Unity is told and the activity finishes
                            // without waiting for the upload.
                            new Thread(new InviteUploadTask()).start();//启动上传邀请记录线程
                            UnityPlayer.UnitySendMessage("GlobalGenerator", "FBInviteBackInfo", "0");
                            finish();
                        } catch (JSONException e) {
                            // On malformed callback JSON nothing is uploaded, Unity is not
                            // notified and the activity stays open.
                            e.printStackTrace();
                        }


                    }
                });


    }


    class InviteUploadTask implements Runnable {
        public void run() {
            connPost();

        }
    }

    //上传邀请记录，服务器返回合法JSON时返回true
    public boolean connPost() {
        // Any status other than 200, a thrown exception such as a connect timeout after 3000 ms,
        // or a body that does not parse leaves the result false.
        boolean upLoad = false;
        try {
            String path = "https://game-server.example/fb/invite";
            // The form body is built by plain concatenation from the static UnityHelperActivity
            // values and the fields set by the invite callback.
            String params = "service_Id=" + UnityHelperActivity.serviceId + "&requset_Id=" + requstId + "&oFriend_Id=" + fbUserId + "&tFriend_Id="
                    + friendId.trim() + "&uuId=" + UnityHelperActivity.userId + "&token=" + UnityHelperActivity.fbtoken + "&facebookId=" + UnityHelperActivity.FB_ID;

            byte[] information = params.getBytes();//生成字节数组
            URL url = new URL(path);//构造URL连接对象
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);//设置连接超时
            connection.setRequestMethod("POST");//设置请求的方式
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");//设置请求的内容类型
            connection.setRequestProperty("Content-Length", "" + information.length);//设置请求实体内容的长度
            connection.setDoOutput(true);
            OutputStream outStream = connection.getOutputStream();
            outStream.write(information);//向服务器写数据
            outStream.close();
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                InputStream inputStream = connection.getInputStream();//获取输入流对象
                String result = dealResponseResult(inputStream);
                inputStream.close();
                try {
                    // Parsing only checks that the body is a JSON object; its content is never
                    // read.
                    JSONObject pushResultObj = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return upLoad;
                }

                upLoad = true;
            }
            connection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return upLoad;
    }

    public static String dealResponseResult(InputStream inputStream) {
        String resultData = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len = 0;
        try {
            // Copies the stream in 1024-byte chunks until read returns -1. An IOException keeps
            // what was read so far, and the bytes are decoded with the platform default charset,
            // so an empty body gives an empty string.
            while ((len = inputStream.read(data)) != -1) {
                byteArrayOutputStream.write(data, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        resultData = new String(byteArrayOutputStream.toByteArray());

        return resultData;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to the object from getCm().
        Friend.getInstance().getCm().onActivityResult(requestCode, resultCode, data);

    }

}

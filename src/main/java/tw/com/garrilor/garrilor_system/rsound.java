/*
 * Wraps a SoundPool that plays one sample on the ring stream, stored at SOUND_1 in sounds. Each
 * constructor builds the pool and starts an asynchronous load. toRing retries play until it gets a
 * stream, ttRing waits for the load to complete, and release frees the pool.
 */
package tw.com.garrilor.garrilor_system;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

public class rsound {

    SoundPool spool;
    /**
     * Holds the sample IDs returned by load, indexed by the SOUND_ constants.
     */
    int sounds[] = new int[9];
    protected final static int SOUND_1 = 0;
	private static final String TAG="rsound";
    int iSOUND;
    /**
     * Remembers the last stream started, so toRing can stop it before playing again.
     */
    int lastStreamId=0;

    rsound(Context context) {
        this.spool =  new SoundPool(7, AudioManager.STREAM_RING, 0);
        sounds[SOUND_1] = this.spool.load(context, R.raw.sound_dot, 1);
    }
    rsound(Context context,String country) {

        // API 21 and above use the builder with two streams on the ring stream; older devices get
        // a pool limited to one stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            final int maxStreams = 2;
            builder.setMaxStreams(maxStreams);
            final AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_RING);
            builder.setAudioAttributes(attrBuilder.build());
            spool = builder.build();
        } else {
            spool = new SoundPool(1, AudioManager.STREAM_RING, 0);
        }
        if (country.equals("TW")) {
            sounds[SOUND_1] = this.spool.load(context, R.raw.sound_dot, 1);
        } else {
            sounds[SOUND_1] = this.spool.load(context, R.raw.sound_dot, 1);
        }
    }
	
	
    void release(){
        this.spool.release();
    }

    public void ttRing(int sound) {
        this.iSOUND = sound;

        // Plays only when a later load completes, so this must be called before loading finishes
        // or nothing plays.
        spool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                //播放音效
                spool.play(sounds[iSOUND],1, 1, 0, 0, 1);
            }
        });
	}

    public void toRing(int sound)
    {
        int i=0;
        // Stops the previous ring so plays don't overlap; on the first call the ID is 0.
        spool.stop(lastStreamId);
        int j=0;

        // 重試播放，直到取得有效的串流 ID 或達到次數上限
        while (i < 2000) {
            try {
                if(j==0){
                    i++;
                    // play returns 0 while the sample is still loading. With a 5 ms sleep, 2000
                    // tries block the calling thread for up to about 10 seconds.
                    j = spool.play(sounds[sound],1, 1, 1, 0, 1);
                    lastStreamId = j;
                    Thread.sleep(5);
                }

                else
                {
                    break;
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "toRing: catch");
                e.printStackTrace();
            }

        }

    }
}

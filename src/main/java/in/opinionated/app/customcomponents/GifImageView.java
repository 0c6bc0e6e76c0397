package in.opinionated.app.customcomponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that plays an animated GIF resource. When the resource does not decode as a
 * movie, it is shown as a plain image.
 */
public class GifImageView extends ImageView {

    private Movie movie;
    private long movieStart;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifImageResource(int id) {
        movie = Movie.decodeStream(getResources().openRawResource(id));
        movieStart = 0;
        if (movie == null) {
            setImageResource(id);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = movie.duration();
        // a single-frame GIF has no duration; it stays on its first frame
        movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
        movie.draw(canvas, 0, 0);
        invalidate();
    }
}

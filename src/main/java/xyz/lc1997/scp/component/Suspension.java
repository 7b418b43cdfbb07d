/*
 * A floating ball that the user drags around the screen and that slides to the nearer side edge on
 * release. While a page loads it fades in a progress spinner, optionally with outlined text shown
 * in place of the logo, and a tap opens a dialog holding a SuspensionMenu. sendMsg shows short
 * messages that rise and fade beside the ball: the inner Toast shows one at once, or queues it
 * when it follows the last too closely, and a worker thread feeds queued ones to a Handler about
 * every 300 ms. init must run before the first tap and setActivity before a menu item is picked.
 * The view must already sit inside a ConstraintLayout when sendMsg is first called.
 */
package xyz.lc1997.scp.component;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Stack;

import xyz.lc1997.scp.MainActivity;
import xyz.lc1997.scp.R;
import xyz.lc1997.scp.util.Util;

/*
@className：Suspension.java
@description：随形框，用于页面加载时转圈，无法转到某个页面时提示页面不存在等信息
*/
public class Suspension extends ConstraintLayout {
    /**
     * Drawn over the middle of the logo inside the text frame; hidden until startLoading(true).
     */
    TextView tvText;
    ImageView imgLogo;
    ProgressBar progressBar;

    /**
     * Each instance is shared by the progress bar, the text and the logo, and lasts 500 ms.
     */
    Animation fadeInAnimation;
    Animation fadeOutAnimation;
    /**
     * isRun is never read here; isFinish ends the message worker once the view is detached.
     */
    boolean isRun;
    boolean isFinish;

    /**
     * Built in init; both stay null until init runs.
     */
    Dialog suspensionMenuDialog;
    SuspensionMenu suspensionMenu;

    /**
     * Set by setActivity; SuspensionMenu reads it through getActivity to launch menu actions.
     */
    MainActivity mainActivity;//MainActivity对象

    /**
     * Created on the first sendMsg, so the parent layout is read only at that moment.
     */
    Toast toast;//Toast对象

    public Suspension(final Context context, AttributeSet attrs) {
        super(context, attrs);

        //加载资源文件空间
        LayoutInflater
                .from(context)
                .inflate(R.layout.item_suspension, this, true);

        progressBar = findViewById(R.id.pb_suspension_progressBar);
        imgLogo = findViewById(R.id.img_suspension_logo);

        //因为text在logo正中间，所以一起放到divTextFrame里面
        FrameLayout tvTextFrame = findViewById(R.id.fl_suspension_textFrame);
        tvText = new AppCompatTextView(context) {
            // The same Paint that TextView draws with, so the changes made in onDraw apply to
            // super.onDraw.
            TextPaint textPaint = getPaint();

            /*
                重写文字绘制，实现描边效果
            */
            //mCurTextColor字段没有公开的修改方法，通过反射修改
            private void m_setTextColor(int color) {
                try {
                    // The field is looked up by name on every call; if it is absent, the exception
                    // is printed and the color stays as it was.
                    Field fTextColor = TextView.class.getDeclaredField("mCurTextColor");
                    fTextColor.setAccessible(true);
                    fTextColor.set(this, color);
                    fTextColor.setAccessible(false);
                } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onDraw(Canvas canvas) {
                // First pass: white glyphs with a 4-pixel stroke and fake bold, which paints a
                // wider white shape.
                m_setTextColor(Color.WHITE);
                textPaint.setStrokeWidth(4f);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                textPaint.setFakeBoldText(true);
                super.onDraw(canvas);

                // Second pass draws the same glyphs in black with a 1-pixel stroke on top, so the
                // wider white pass stays visible as an outline. The paint is left in this thin
                // black state, and the next onDraw sets both passes again.
                m_setTextColor(Color.BLACK);
                textPaint.setStrokeWidth(1f);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                textPaint.setFakeBoldText(false);
                super.onDraw(canvas);
            }
        };

        // Stays hidden until startLoading(true) shows it.
        tvText.setVisibility(INVISIBLE);
        tvTextFrame.addView(tvText);

        isFinish = false;
        isRun = false;

        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(500);
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(500);

        setOnTouchListener(new OnTouchListener() {
            // Raw finger coordinates at the press (screen based, so they don't shift as the view
            // moves) and the view's position at the press; each move is start position plus finger
            // delta.
            float mStartX, mStartY;
            float tStartX, tStartY;
            long time;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //记录手指按下的位置
                        mStartX = event.getRawX();
                        mStartY = event.getRawY();

                        //记录控件初始位置
                        tStartX = getX();
                        tStartY = getY();

                        //记录按下时间
                        time = System.currentTimeMillis();
                        break;
                    // Example on a screen 2000 pixels high: view at y 500, finger down at raw y
                    // 600 and moved to raw y 100 gives 500 + 100 - 600 = 0, below 120, so y is
                    // held at 120; a result above 1600 is held at 1600. X has no such limit.
                    case MotionEvent.ACTION_MOVE:
                        //当手指滑动到屏幕上方或下方时，控件停止移动
                        if ((tStartY + event.getRawY() - mStartY) < 120) {
                            setY(120);
                        } else if ((tStartY + event.getRawY() - mStartY) > Util.getScreenHeight() - 400) {
                            setY(Util.getScreenHeight() - 400);
                        } else {
                            setY(tStartY + event.getRawY() - mStartY);
                        }

                        setX(tStartX + event.getRawX() - mStartX);
                        break;
                    // Because onTouch returns true for every event, the view's own click detection
                    // never runs; this timed press is the only path to performClick and so to the
                    // menu.
                    case MotionEvent.ACTION_UP:
                        //如果按下到松手的时间小于100MS,当作是点击悬浮球
                        if ((System.currentTimeMillis() - time) < 100)
                            performClick();

                        // Runs after every release, taps included.
                        moveToSide();
                }
                return true;
            }
        });
    }

    /*
     * @description 控件初始化方法，由外部调用，创建悬浮菜单及其弹出框
     *
     * @param [context]
     */
    public void init(final Context context) {
        //创建悬浮菜单
        suspensionMenu = new SuspensionMenu(context, this);

        // The lambda reads the field only when it fires, by which time the dialog created just
        // below exists.
        suspensionMenu.setDialogCloseListener(v -> suspensionMenuDialog.dismiss());

        suspensionMenuDialog = new AlertDialog.Builder(getContext())
                .setView(suspensionMenu)
                .create();

        //为控件设置点击事件
        setOnClickListener(v -> {
            // The label is refreshed on each open, so it shows the offline mode current at that
            // moment.
            suspensionMenu.refresh();
            suspensionMenuDialog.show();
        });
    }

    /*
     * @description 调整控件位置，使控件靠近最近的一条边
     *
     */
    public void moveToSide() {
        // Example on a 1080-pixel-wide screen: x 300 is left of 540, so the ball slides to 10 dp
        // from the left edge; at x 700 it slides until its right edge is 10 dp from the right
        // edge. The slide takes 300 ms.
        if (getX() < (Util.getScreenWidth() / 2f))
            animate().setDuration(300).x(Util.dpToPx(10)).start();
        else
            animate().setDuration(300).x(Util.getScreenWidth() - getWidth() - Util.dpToPx(10)).start();
    }

    /*
     * @description 开始加载，如果有文字提示就会显示文字
     *
     * @param [showText] 是否显示文字提示
     */
    public void startLoading(boolean showText) {
        // Clearing first stops a fade-out still running from stopLoading, so the fade-in starts
        // from the beginning.
        progressBar.clearAnimation();
        //将开始加载时候的所有控件状态归正
        progressBar.setVisibility(VISIBLE);
        progressBar.startAnimation(fadeInAnimation);

        // Without text only the spinner appears and the logo stays visible, which stopLoading and
        // changeLoadingText take as the sign that text mode is off.
        if (showText) {
            tvText.clearAnimation();
            tvText.setText("~");
            tvText.setVisibility(VISIBLE);
            tvText.startAnimation(fadeInAnimation);

            imgLogo.clearAnimation();
            imgLogo.setVisibility(View.INVISIBLE);
            imgLogo.startAnimation(fadeOutAnimation);
        }
    }

    /*
     * @description 停止加载所有状态归正
     *
     */
    public void stopLoading() {
        stopLoading(true);
    }


    /**
     * Once a stop has run the bar is INVISIBLE, so a second stop with no startLoading in between
     * does nothing.
     */
    public void stopLoading(boolean success) {
        //假如进度条没有被显示，那就没必要继续执行了
        if (progressBar.getVisibility() == View.INVISIBLE) {
            return;
        }


        //将进度条和文字淡出
        progressBar.clearAnimation();
        progressBar.setVisibility(INVISIBLE);
        progressBar.startAnimation(fadeOutAnimation);

        // Text is visible only after startLoading(true); the face chosen by success is set just as
        // the text begins its 500 ms fade-out, so it shows only during that fade.
        if (tvText.getVisibility() == VISIBLE) {
            if (success) {
                tvText.setText("^_^");
            } else {
                tvText.setText("X﹏X");
            }
            tvText.clearAnimation();
            tvText.setVisibility(INVISIBLE);
            tvText.startAnimation(fadeOutAnimation);

            //继续将logo恢复到进度条淡出前的样子，淡入显示Logo
            imgLogo.clearAnimation();
            imgLogo.setVisibility(VISIBLE);
            imgLogo.startAnimation(fadeInAnimation);
        }
    }

    /*
     * @description 改变加载文字的内容
     *
     * @param [text]  加载文字的内容
     */
    public void changeLoadingText(String text) {
        //假设Logo开启否代表加载文字没有开启，则不执行下列方法
        if (imgLogo.getVisibility() == VISIBLE)
            return;
        // Reached only between startLoading(true) and the next stopLoading, while the logo is
        // hidden.
        tvText.setText(text);
    }

    /*
     * @description 调用Toast发送信息
     *
     * @param [msg]  信息内容
     * @param [type]
     */
    public void sendMsg(String msg, String type) {
        // The Toast must be built while this view already has a ConstraintLayout parent, since its
        // constructor casts getParent() and message views are added there.
        if (toast == null)
            toast = new Toast(this);
        toast.sendMsg(msg, type);
    }

    public void setActivity(MainActivity activity) {
        this.mainActivity = activity;
    }

    public MainActivity getActivity() {
        return mainActivity;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The activity is gone, so the message worker is ended and no longer holds it.
        isFinish = true;
        if (toast != null)
            toast.thread.interrupt();
    }

    /*
        @className：Toast
        @description：自定义Toast组件
    */
    class Toast {
        Suspension suspension;
        ConstraintLayout parent;
        /**
         * Time of the last message shown; a new one within 300 ms of it is queued instead of shown
         * at once.
         */
        long previousTime;
        /**
         * Pool of TextViews whose rise animation has ended; send takes one from here before
         * creating another.
         */
        Stack<TextView> stack;
        /**
         * True while the worker is draining the queue; sendMsg sets it and the worker clears it,
         * both under the Toast lock.
         */
        boolean isRun;
        Queue queue;
        /**
         * Started in the constructor and runs until the Suspension is detached.
         */
        Thread thread;

        Toast(final Suspension suspension) {
            previousTime = 0;
            isRun = false;

            this.suspension = suspension;
            //获取Suspension的父布局
            this.parent = (ConstraintLayout) suspension.getParent();

            stack = new Stack<>();
            queue = new Queue();

            // Field initializers run before the constructor body, so mHandler already exists when
            // this thread starts.
            thread = new Thread() {
                @Override
                public void run() {
                    // The worker sleeps "forever" while idle; sendMsg wakes it with interrupt().
                    // Then every 300 ms it posts one message to the main-thread handler until the
                    // queue is empty. It ends when the view is detached.
                    while (!isFinish) {
                        // When sendMsg has already set isRun, the long sleep is skipped and the
                        // next message follows after 300 ms.
                        if (!isRun) {
                            try {
                                // An interrupt that arrives just before this sleep begins stays as
                                // the thread's interrupted status, so sleep throws at once and the
                                // wake-up is not lost.
                                sleep(Integer.MAX_VALUE);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The Handler was created on the thread that built the Toast and uses that
                        // thread's Looper, so send runs there rather than on this worker.
                        mHandler.sendEmptyMessage(0);

                        // isRun is written by both this thread and the UI thread, so the check
                        // and the clear hold the lock that sendMsg takes to queue and wake.
                        synchronized (Toast.this) {
                            if (queue.isEmpty())
                                isRun = false;
                        }

                    }
                }
            };

            thread.start();

        }

        /*
         * @description 调用此方法发送弹框信息
         *
         * @param [msg]信息文本
         * @param [type]
         */
        synchronized void sendMsg(String msg, String type) {
            // Example: a message shown at time 1000 and another arriving at 1200 gives 200 ≤ 300,
            // so the second is queued and shown by the worker about 300 ms later; one arriving at
            // 1500 with an empty queue is shown at once.
            long currentTime = System.currentTimeMillis();
            //如果队列不为空或者和上次填入的时间很接近的情况下，将信息写入队列
            if (!queue.isEmpty() || (currentTime - previousTime) <= 300) {
                Msg msg1 = new Msg();
                msg1.msg = msg;
                msg1.type = type;

                queue.push(msg1);

                // Only wakes the worker when it is idle; while it is draining, the push alone is
                // enough.
                if (!isRun) {
                    isRun = true;
                    thread.interrupt();
                }
            } else {
                send(msg, type);//否则直接发送，避免延时，
            }
        }

        /*
         * @description 发送弹框，到达制定条件触发弹框发送，会调用执行此方法
         *
         * @param [msg]
         * @param [type]
         */
        void send(String msg, String type) {
            // Messages shown from the queue also update this, so each one restarts the 300 ms
            // window.
            previousTime = System.currentTimeMillis();
            TextView tv;

            if (stack.size() == 0) {
                //实例化TextView，Toast的本质就是TextView
                tv = new TextView(getContext());
                tv.setBackground(getResources().getDrawable(R.drawable.corner_view, null));
                tv.setBackgroundTintList(Util.getColorTint(getContext(), R.color.lightgray));
                tv.setPadding(Util.dpToPx(10), Util.dpToPx(5), Util.dpToPx(10), Util.dpToPx(5));
                tv.setMaxWidth(Util.getScreenWidth() / 3 * 2);
            } else {
                // A pooled view still has alpha 0 and possibly the black warning tint from its
                // last use, so both are reset.
                tv = stack.pop();
                tv.setBackgroundTintList(Util.getColorTint(getContext(), R.color.lightgray));
                tv.setAlpha(1.0f);
            }

            //根据Msg的状态，选择背景颜色和文字颜色
            switch (type) {
                case "warning":
                    tv.setBackgroundTintList(Util.getColorTint(getContext(), R.color.black));
                    // getColor with a Theme argument exists only from API 23 (M); older versions
                    // use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        tv.setTextColor(getResources().getColor(R.color.yellow, null));
                    else
                        tv.setTextColor(getResources().getColor(R.color.yellow));
                    break;
                case "error":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        tv.setTextColor(getResources().getColor(R.color.red, null));
                    else
                        tv.setTextColor(getResources().getColor(R.color.red));
                    break;
                default:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        tv.setTextColor(getResources().getColor(R.color.black, null));
                    else
                        tv.setTextColor(getResources().getColor(R.color.black));
                    break;
            }

            //设置显示内容
            tv.setText(msg);

            //添加到根布局，临时把TextView挂载到界面上
            //现在还不知道TextView的位置
            parent.addView(tv);

            // Measuring with no size limits gives the text width now, before layout, which the
            // left-side placement below needs.
            tv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    , View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            //设置跟随着悬浮球的位置的位置
            tv.setX(getX() < (Util.getScreenWidth() / 2f) ? getX() + 20 + getWidth() : getX() - 20 - tv.getMeasuredWidth());
            tv.setY(getY());

            // Over 1 second the message rises 100 dp and fades to alpha 0.
            tv.animate()
                    .setDuration(1000)//动画时间
                    .y(getY() - Util.dpToPx(100))//往上移
                    .alpha(0)//隐藏
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Removing and pooling here is what lets send reuse the view for a
                            // later message.
                            parent.removeView(tv);
                            stack.push(tv);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();//启动动画
        }

        /*
            队列
        */
        class Queue {
            /**
             * Circular buffer holding up to 4 messages: front is the oldest slot, rear the next
             * free one, size the count held.
             */
            int max;
            Msg[] msgs;
            int size;
            int rear;
            int front;

            Queue() {
                max = 4;
                msgs = new Msg[max];
                size = 0;
                rear = 0;
                front = 0;
            }

            void push(Msg msg) {
                // A full buffer drops its oldest message to make room. Example: after A, B, C, D,
                // rear has wrapped to 0; pushing E pops A (front becomes 1), writes E into slot 0
                // and sets rear to 1.
                if (size == max)
                    pop();

                msgs[rear++] = msg;
                rear %= max;
                size++;
            }

            Msg pop() {
                // An empty queue gives null, which mHandler treats as nothing to show.
                if (size == 0)
                    return null;

                Msg msg = msgs[front];
                // The slot is cleared so the buffer keeps no reference to a message already taken.
                msgs[front++] = null;
                front %= max;
                size--;

                return msg;
            }

            boolean isEmpty() {
                return size == 0;
            }

        }

        /*
            对象信息
        */
        class Msg {
            String msg;
            String type;
        }


        /*
            回调，用于获取弹出信息
        */
        Handler mHandler = new Handler(message -> {
            // Each empty message from the worker shows at most one queued message. Returning false
            // lets the Handler go on to its own handleMessage, which does nothing by default.
            Msg msg = queue.pop();

            if (msg == null)
                return false;

            send(msg.msg, msg.type);

            return false;
        });


    }
}

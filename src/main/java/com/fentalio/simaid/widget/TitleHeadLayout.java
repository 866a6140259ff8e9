/*
 * Custom title bar that inflates R.layout.titlebar into itself and reads its background color,
 * head height, three icons and title text from styled attributes. Its top spacer is sized to the
 * status bar height so the background color shows behind a transparent status bar, and the head
 * row is placed directly below it. Public setters change text, color, icons and visibility of
 * single parts after construction, and each one null-checks its view first. Clicks on the five
 * interactive children all arrive at onClick, which dispatches by view id to one of four optional
 * listeners; a click whose listener is unset is ignored.
 */
package com.fentalio.simaid.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentalio.simaid.R;
import com.fentalio.simaid.utils.StatusBarUtil;

public class TitleHeadLayout extends RelativeLayout implements View.OnClickListener{
    private String TAG = getClass().getSimpleName();

    RelativeLayout titlebar;            //标题栏 背景布局
    TextView titlebar_title;            //标题 占位布局
    RelativeLayout titlebar_head;       //中间主布局 ，可以隐藏
    TextView titlebar_head_tv;          //中间主布局 标题

    ImageView titlebar_head_return;     //左侧 返回
    ImageView titlebar_head_more;       //右侧 更多
    ImageView titlebar_head_right;      //右侧 右侧图标
    TextView titlebar_head_right_tv;    //右侧 右侧文字

    private int titlehead_background_color;   //TitleHeadLayout 下部背景颜色

    private float head_height;          //中间head部分高度

    private Context mContext ;

    private View view;

    /**
     * Title from the title_text attribute; null when the attribute is absent, which leaves the
     * title empty.
     */
    private String title_tv;

    /**
     * Icons from attributes stay null when not set, and setting a null drawable clears any image
     * the layout file gave.
     */
    private Drawable left_icon;
    private Drawable right_icon;
    private Drawable more_icon;


    /**
     * Passes null attrs, so every attribute takes its default below: white background and the y110
     * head height.
     */
    public TitleHeadLayout( Context context) {
        this(context,null);
    }

    public TitleHeadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Must run after mContext is assigned, because init reads the attributes and inflates
        // through it.
        init(attrs);
    }

    private void init(AttributeSet attrs){
        // Each value is copied into a field inside the try, because the TypedArray must not be
        // read after recycle.
        TypedArray array = mContext.obtainStyledAttributes(attrs, R.styleable.TitleHeadLayout);
        //初始化数据
        try {
            titlehead_background_color = array.getColor(R.styleable.TitleHeadLayout_titlehead_background_color,Color.parseColor("#FFFFFF"));
            head_height = array.getDimension(R.styleable.TitleHeadLayout_head_height,getResources().getDimension(R.dimen.y110));

            left_icon = array.getDrawable(R.styleable.TitleHeadLayout_left_icon);
            right_icon = array.getDrawable(R.styleable.TitleHeadLayout_right_icon);
            more_icon = array.getDrawable(R.styleable.TitleHeadLayout_more_icon);

            title_tv = array.getString(R.styleable.TitleHeadLayout_title_text);
        }finally {
            // Recycling in finally returns the array even if a read throws.
            array.recycle();            //回收TypedArray对象；
        }
        //加载布局；
        view = View.inflate(mContext, R.layout.titlebar,this); //titlebar的父布局是RelativeLayout；
        // These lookups rely on R.layout.titlebar containing each id with the cast type; a missing
        // id gives null and a wrong type throws ClassCastException.
        titlebar = (RelativeLayout) view.findViewById(R.id.titlebar);
        titlebar_title = (TextView) view.findViewById(R.id.titlebar_title);
        titlebar_head = (RelativeLayout) view.findViewById(R.id.titlebar_head);
        titlebar_head_tv = (TextView) view.findViewById(R.id.titlebar_head_tv);

        titlebar_head_return = (ImageView) view.findViewById(R.id.titlebar_head_return);
        titlebar_head_more = (ImageView) view.findViewById(R.id.titlebar_head_more);
        titlebar_head_right = (ImageView) view.findViewById(R.id.titlebar_head_right);
        titlebar_head_right_tv = (TextView) view.findViewById(R.id.titlebar_head_right_tv);

        //设置按钮点click
        titlebar_head_tv.setOnClickListener(this);
        // Every child uses this view as its listener, so onClick is the single dispatch point and
        // must know each id.
        titlebar_head_return.setOnClickListener(this);
        titlebar_head_more.setOnClickListener(this);
        titlebar_head_right.setOnClickListener(this);
        titlebar_head_right_tv.setOnClickListener(this);

        // The color goes on the titlebar root, which spans both the spacer and the head, so one
        // color fills the status bar area too.
        titlebar.setBackgroundColor(titlehead_background_color);           //设置 背景颜色
        //获取到状态栏高度
        int statusBarHeight = StatusBarUtil.getStatusBarHeight(mContext);
        // If the utility reports 0, the y75 dimension is used instead; below API 19 the spacer
        // height is then forced to 0 so it takes no room.
        int titleBarHeight = statusBarHeight != 0 ? statusBarHeight
                : (int) getResources().getDimension(R.dimen.y75);
        //android 4.4以后才支持透明状态栏
        int titleBarLayoutHeight = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? 0 : titleBarHeight;
        //纯色状态栏
        RelativeLayout.LayoutParams paramsBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,titleBarLayoutHeight);
        titlebar_title.setLayoutParams(paramsBar);                   //设置titltBar的大小即占位置,可以使 titlehead_background_color的背景颜色出现
        // The float dimension is truncated to whole pixels, e.g. 110.7f becomes 110.
        RelativeLayout.LayoutParams paramsHead = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)head_height);
        // BELOW anchors the head under the spacer, so changing the spacer height moves the head
        // down by the same amount.
        paramsHead.addRule(RelativeLayout.BELOW,R.id.titlebar_title);
        titlebar_head.setLayoutParams(paramsHead);
        titlebar_head_tv.setText(title_tv);                          //标题

        // Below API 16 the attribute icons are not applied and the images from the layout file
        // stay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            titlebar_head_return.setImageDrawable(left_icon);     //左, SDK 16
            titlebar_head_more.setImageDrawable(more_icon);       //更多
            titlebar_head_right.setImageDrawable(right_icon);     //右
        }
    }

    /**
     * TODO: 设置背景
     * 属性：背景颜色
     */
    public void setBackGround(int color){
        if (titlebar != null){
            titlebar.setBackgroundColor(color);
        }
    }

    /**
     * TODO: 设置标题
     * 属性：标题内容
     */
    public void setTitle(String title){
        if (titlebar_head_tv != null){
            titlebar_head_tv.setText(title);
        }
    }

    /**
     * TODO: 标题文字颜色
     * 属性：color
     */
    public void setTitleColor(int color){
        if (titlebar_head_tv != null){
            // The argument is a color resource id resolved through getColor, not an ARGB value;
            // passing a raw color such as Color.RED throws Resources.NotFoundException.
            titlebar_head_tv.setTextColor(getResources().getColor(color));
        }
    }

    /**
     * TODO: 获取标题文字
     */
    public TextView getTitle(){
        // Returns the TextView itself rather than its text, so callers can style or read it
        // directly.
        if (titlebar_head_tv != null){
            return titlebar_head_tv;
        }
        return null;
    }

    /**
     * TODO: 设置左侧返回位图
     */
    public void setLeftIcon(Drawable res){
        if (titlebar_head_return != null){
            // Same API 16 gate as in init, so on older versions the call does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                titlebar_head_return.setImageDrawable(res);
            }
        }
    }

    /**
     * TODO: 右侧更多按钮位图
     */
    public void setMoreIcon(Drawable res){
        if (titlebar_head_more != null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                titlebar_head_more.setImageDrawable(res);
            }
        }
    }

    /**
     * TODO: 右侧的按钮图标
     */
    public void setRightIcon(Drawable res){
        if (titlebar_head_right != null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                titlebar_head_right.setImageDrawable(res);
            }
        }
    }

    /**
     * TODO: 右侧的按钮文字
     */
    public void setRightText(String text){
        // Swaps the more icon for the text: the icon goes GONE and the text view becomes visible;
        // clicks on that text reach the more listener.
        if (titlebar_head_right_tv != null){
            titlebar_head_more.setVisibility(View.GONE);
            titlebar_head_right_tv.setVisibility(View.VISIBLE);
            titlebar_head_right_tv.setText(text);
        }
    }

    /**
     * TODO: 隐藏TitleHead 布局
     */
    public void setHeadHide() {
        if (titlebar_head != null){
            // GONE removes the head from layout, so the bar shrinks to just the spacer height.
            titlebar_head.setVisibility(View.GONE);
        }
    }
    /**
     * TODO: 显示TitleHead 布局
     */
    public void setHeadShow() {
        if (titlebar_head != null){
            titlebar_head.setVisibility(View.VISIBLE);
        }
    }

    /**
     * TODO: 隐藏标题
     */
    public void setTitleTvHide(){
        if (titlebar_head_tv != null){
            titlebar_head_tv.setVisibility(View.GONE);
        }
    }

    /**
     * TODO: 显示标题
     */
    public void setTitleTvShow(){
        if (titlebar_head_tv != null){
            titlebar_head_tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * TODO: 隐藏 TitleBar 布局
     */
    public void setTitleBarHide(){
        if (titlebar_title != null){
            // Hides the status bar spacer; the head stays anchored below its id.
            titlebar_title.setVisibility(View.GONE);
        }
    }

    /**
     * TODO: 隐藏左侧返回位图
     */
    public void setLeftIconHide(){
        if (titlebar_head_return != null){
            titlebar_head_return.setVisibility(View.GONE);
        }
    }

    /**
     * TODO: 显示左侧返回位图
     */
    public void setLeftIconShow(){
        if (titlebar_head_return != null){
            titlebar_head_return.setVisibility(View.VISIBLE);
        }
    }

    /**
     * TODO: 隐藏右侧更多按钮位图
     */
    public void setMoreIconHide(){
        if (titlebar_head_more != null){
            titlebar_head_more.setVisibility(View.GONE);
        }
    }

    /**
     * TODO: 显示右侧更多按钮位图
     */
    public void setMoreIconShow(){
        if (titlebar_head_more != null){
            titlebar_head_more.setVisibility(View.VISIBLE);
        }
    }

    /**
     * TODO: 隐藏headRight的右侧的按钮图标
     */
    public void setRightIconHide(){
        if (titlebar_head_right != null){
            titlebar_head_right.setVisibility(View.GONE);
        }
    }
    /**
     * TODO: 显示 headRight的右侧的按钮图标,必须在setMoreIconHide在使用才有效果；
     */
    public void setRightIconShow(){
        if (titlebar_head_right != null){
            titlebar_head_right.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Each listener field stays null until its setter is called, and onClick checks for null
     * before calling it.
     */
    private OnLiftClickListener liftClickListener;

    public interface OnLiftClickListener{
        void onLiftClick();
    }
    /**
     * Passing null unregisters the listener, so later clicks on the left icon do nothing.
     */
    public void setLeftCilckListener(OnLiftClickListener liftClickListener){
        this.liftClickListener = liftClickListener;
    }

    private OnRightClickListener rightClickListener;

    public interface OnRightClickListener{
        void onRightClick();
    }
    public void setRightCilckListener(OnRightClickListener rightClickListener){
        this.rightClickListener = rightClickListener;
    }


    private OnTitleClickListener titleClickListener;

    public interface OnTitleClickListener{
        void onTitleClick();
    }
    public void setTitleCilckListener(OnTitleClickListener titleClickListener){
        this.titleClickListener = titleClickListener;
    }

    private OnMoreClickListener moreClickListener;
    public interface OnMoreClickListener{
        void onMoreClick();
    }
    public void setMoreCilckListener(OnMoreClickListener moreClickListener){
        this.moreClickListener = moreClickListener;
    }

    @Override
    public void onClick(View v) {
        // There is no default branch, so a click from any other view is ignored.
        switch (v.getId()){
            case R.id.titlebar_head_return:      //左侧返回
                if (liftClickListener != null){
                    liftClickListener.onLiftClick();
                }
                break;
            case R.id.titlebar_head_more:        //更多
                if (moreClickListener != null){
                    moreClickListener.onMoreClick();
                }
                break;
            // The right text shares the more listener with the more icon, so one handler serves
            // both.
            case R.id.titlebar_head_right_tv:    //更多
                if (moreClickListener != null){
                    moreClickListener.onMoreClick();
                }
                break;
            // Only the right icon reaches the right listener; the right text does not.
            case R.id.titlebar_head_right:       //右侧
                if (rightClickListener != null){
                    rightClickListener.onRightClick();
                }
                break;
            case R.id.titlebar_head_tv:          //标题
                if (titleClickListener != null){
                    titleClickListener.onTitleClick();
                }
                break;
        }
    }
}

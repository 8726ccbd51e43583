/*
 * Hosts the menu bar: a scrollable container of buttons plus outer, inner and silent icons found
 * in the inflated layout. setMenubarList creates one button per JSON entry, using CsMenubarButton
 * when the entry's content matches a fixed action, and adds the buttons in forward order.
 * resetMenubar recomputes the total button width from measured sizes, then re-adds the same button
 * objects in reverse order with right margins or forward order with left margins when the mode
 * changes. isLeft records which of those two arrangements is current. getMenubarListWidth returns
 * the measured total or, when it is zero, an estimate from each button's getBoundWidth.
 */
package com.sydelix.lcm.store.dena.cn.menubar;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sydelix.lcm.store.dena.cn.menubar.button.CsMenubarButton;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * menubar的视图
 */
public class MenubarView extends RelativeLayout {
  private Context mContext;
  private LayoutInflater inflater;
  private LCMResource R;
  public HorizontalScrollView menubarScrollLayout;
  public RelativeLayout menubarListLayout;
  public LinearLayout menubarListContainer;
  /**
   * True after setMenubarList2Right (forward order, left margins), false after
   * setMenubarList2Left; resetMenubar compares it with isLyingMode.
   */
  private boolean isLeft = true;// List是否在左
  public ImageView menubarIconOuter; // 外面的menu
  public ImageView menubarIconInner; // 里面的menu
  public ImageView menubarIconSilent;// 静默显示时的menu
  /** menu中button数据 */
  private List<JSONObject> menubarList;
  /** menubar中的按钮component */
  private List<MenubarButton> menubarButtonList;
  /** menubar中的按钮component的总宽度 */
  private int listWidth = 0;

  public MenubarView(Context context) {
    super(context);
    mContext = context;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    R = LCMResource.getInstance(mContext);
    initView();
  }

  /**
   * 添加menubar里的内容
   */
  private void initView() {
    inflater.inflate(R.getLayoutForId("dena_store_cn_menubar_layout"), this);
    menubarListLayout = (RelativeLayout) findViewById(R.getId("menubar_list_layout"));
    menubarListContainer = (LinearLayout) findViewById(R.getId("menubar_list_container"));
    menubarIconOuter = (ImageView) findViewById(R.getId("dena_store_cn_menubar_icon_outter"));
    menubarIconInner = (ImageView) findViewById(R.getId("dena_store_cn_menubar_icon_inner"));
    menubarIconSilent = (ImageView) findViewById(R.getId("menubar_icon_silent"));
    menubarScrollLayout = (HorizontalScrollView) findViewById(R.getId("menubar_scroll_layout"));
    // The silent icon starts hidden and, where supported, slightly translucent.
    menubarIconSilent.setVisibility(View.GONE);
    // setAlpha需要API 11
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      menubarIconSilent.setAlpha(0.8f);
    }
  }

  /**
   * 设置数据
   * 
   * @param menubarList
   */
  public void setMenubarList(List<JSONObject> menubarList) {
    this.menubarList = menubarList;
    MenubarButton menubarButton;
    // A fresh list on every call; a null or empty input yields no buttons and an emptied
    // container.
    menubarButtonList = new ArrayList<MenubarButton>();
    if (null != menubarList && !menubarList.isEmpty()) {
      for (JSONObject menubarObj : menubarList) {
        String content = menubarObj.optString("content");
        // Matching is case-insensitive on the content string; only this value gets the
        // customer-service button subclass.
        if("com.obtarel.lcm.customer_service".equalsIgnoreCase(content)){ // 客服按钮
          menubarButton = new CsMenubarButton(mContext);
        }else{
          menubarButton = new MenubarButton(mContext);
        }
        menubarButton.setMenubarObj(menubarObj);
        menubarButtonList.add(menubarButton);
      }
    }
    // 初始化menubar，默认menubar item放到左边
    setMenubarList2Right();
  }

  /**
   * view可用宽度改变的时候需要重新计算按钮总宽度
   * 
   * @param isLyingMode
   */
  public void resetMenubar(boolean isLyingMode) {
    // Sums measured width plus margin per button, but a single unmeasured button resets the total
    // to 0; for example, widths 100, 120 and 0 with an 8 px margin give 108, then 236, then 0.
    listWidth = 0;
    if (null != menubarButtonList && !menubarButtonList.isEmpty()) {
      int margin = R.getDimensionPixelSize("dena_store_cn_menubar_button_margin");
      for (MenubarButton button : menubarButtonList) {
        if (0 != button.getWidth()) {
          listWidth += button.getWidth() + margin;
        } else {
          listWidth = 0;
          break;
        }
      }
    }
    // 只有方向变更时，布局才会做相应改变
    if (isLeft ^ isLyingMode) {
      if (isLyingMode) { // 移到右边
        setMenubarList2Right();
      } else { // 反之，移到左边
        setMenubarList2Left();
      }
    }
  }

  /**
   * 倒序添加按钮，使用右边距
   */
  public void setMenubarList2Left() {
    // The same button objects are re-added, and Android rejects adding a view that already has a
    // parent, so the container must be emptied first.
    menubarListContainer.removeAllViews();
    isLeft = false;
    if (null != menubarButtonList && !menubarButtonList.isEmpty()) {
      MenubarButton menubarButton = null;
      int size = menubarButtonList.size();
      // Iterates from the last entry to the first, so the last JSON entry becomes the first child.
      for (int i = size - 1; i >= 0; i--) {
        menubarButton = menubarButtonList.get(i);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = R.getDimensionPixelSize("dena_store_cn_menubar_button_margin");
        params.leftMargin = 0;
        params.gravity = Gravity.CENTER_VERTICAL;
        menubarListContainer.addView(menubarButton, params);
      }
    }
  }

  /**
   * 顺序添加按钮，使用左边距
   */
  public void setMenubarList2Right() {
    menubarListContainer.removeAllViews();
    isLeft = true;
    if (null != menubarButtonList && !menubarButtonList.isEmpty()) {
      MenubarButton menubarButton = null;
      int size = menubarButtonList.size();
      for (int i = 0; i < size; i++) {
        menubarButton = menubarButtonList.get(i);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = R.getDimensionPixelSize("dena_store_cn_menubar_button_margin");
        params.rightMargin = 0;
        params.gravity = Gravity.CENTER_VERTICAL;
        menubarListContainer.addView(menubarButton, params);
      }
    }
  }

  /**
   * 获取menubar按钮组的总宽度，未测量时按按钮所需宽度计算
   * 
   * @return
   */
  public int getMenubarListWidth() {
    int width = listWidth;
    // Before measurement, the estimate is the sum of each button's getBoundWidth plus one margin;
    // for example, bound widths 96 and 120 with an 8 px margin give 232.
    if (0 == listWidth) {
      int margin = R.getDimensionPixelSize("dena_store_cn_menubar_button_margin");
      int count = menubarButtonList.size();
      MenubarButton button = null;
      for (int i = 0; i < count; i++) {
        // Children are read by index from the container, which holds every button in one of the
        // two orders; the sum does not depend on order.
        button = (MenubarButton) menubarListContainer.getChildAt(i);
        width += button.getBoundWidth() + margin;
      }
    }
    return width;
  }

}

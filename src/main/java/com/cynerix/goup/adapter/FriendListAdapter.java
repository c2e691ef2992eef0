/*
 * Supplies the rows of a list of friend updates, picking one of four row layouts for each item
 * from that item's update type. On first use, getView inflates the layout and stores its child
 * views in a holder kept as the view's tag. When a row is recycled, getView reads the holder back
 * instead. Either way it then fills the holder from the FriendInfo at that position. Rows of the
 * second type also show a route on an embedded Baidu map through setMapData, which converts GPS
 * points, centres the map on the first point and draws them as a red polyline.
 */
package com.cynerix.goup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.cynerix.goup.R;
import com.cynerix.goup.model.FriendInfo;

import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends BaseAdapter {
    /**
     * Created from mContext inside getView each time a new row is inflated, not in the
     * constructor.
     */
    LayoutInflater inflater;
    /**
     * The caller's list is kept by reference, not copied; getCount, getItem, getItemViewType and
     * getView all read it, so edits to it show up on the next redraw.
     */
    ArrayList<FriendInfo> ls;
    Context mContext;
    LinearLayout linearLayout = null;

    /**
     * Must be greater than every value getUpdateType can return, because ListView expects
     * getItemViewType to lie in the range 0 to getViewTypeCount minus one.
     */
    final int VIEW_TYPE = 4;

    /**
     * These values are compared directly with FriendInfo.getUpdateType(); 0 to 3 select layouts
     * sc_update_0 to sc_update_3 in that order.
     */
    final int TYPE_1 = 0;
    final int TYPE_2 = 1;
    final int TYPE_3 = 2;
    final int TYPE_4 = 3;


    public FriendListAdapter(Context context,ArrayList<FriendInfo> list) {
        ls = list;
        mContext = context;
    }
    @Override
    public int getCount(){
        return ls.size();
    }
    @Override
    public Object getItem(int position) {
        return ls.get(position);
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public int getItemViewType(int position) {
        // The update type serves both as ListView's recycling key and as the switch key in
        // getView, so a recycled view always arrives with a holder of the matching class.
        return ls.get(position).getUpdateType();
    }
    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only the holder matching this row's type gets assigned below; the other three stay null
        // and are never touched.
        ViewHolder1 holder1 = null;
        ViewHolder2 holder2 = null;
        ViewHolder3 holder3 = null;
        ViewHolder4 holder4 = null;
        int type = getItemViewType(position);

        // A null convertView means no recycled row is available, so a layout is inflated and its
        // child views are looked up once and cached in a holder.
        if (convertView == null) {
            inflater = LayoutInflater.from(mContext);
            switch (type) {
                case TYPE_1:
                    convertView = inflater.inflate(R.layout.sc_update_0,parent, false);
                    holder1  = new ViewHolder1();
                    holder1.friendUserImageImageView = (ImageView) convertView.findViewById(R.id.friendUserImageImageView);
                    holder1.friendUserNameTextView = (TextView) convertView.findViewById(R.id.friendUserNameTextView);
                    holder1.friendRecordTimeTextView = (TextView) convertView.findViewById(R.id.friendRecordTimeTextView);
                    holder1.friendMessageTextView = (TextView) convertView.findViewById(R.id.friendMessageTextView);
                    convertView.setTag(holder1);
                    break;
                case TYPE_2:
                    convertView = inflater.inflate(R.layout.sc_update_1,parent, false);
                    holder2  = new ViewHolder2();
                    holder2.friendUserImageImageView = (ImageView)convertView.findViewById(R.id.friendUserImageImageView);
                    holder2.friendUserNameTextView = (TextView) convertView.findViewById(R.id.friendUserNameTextView);
                    holder2.friendRecordTimeTextView = (TextView) convertView.findViewById(R.id.friendRecordTimeTextView);
                    holder2.friendMessageTextView = (TextView) convertView.findViewById(R.id.friendMessageTextView);
                    holder2.distanceTextViewValues = (TextView) convertView.findViewById(R.id.distanceTextViewValues);
                    holder2.bmapsView = (MapView) convertView.findViewById(R.id.bmapsView);
                    convertView.setTag(holder2);
                    break;
                case TYPE_3:
                    convertView= inflater.inflate(R.layout.sc_update_2,parent, false);
                    holder3  =  new ViewHolder3();
                    holder3.friendUserImageImageView = (ImageView) convertView.findViewById(R.id.friendUserImageImageView);
                    holder3.friendUserNameTextView = (TextView) convertView.findViewById(R.id.friendUserNameTextView);
                    holder3.friendRecordTimeTextView = (TextView) convertView.findViewById(R.id.friendRecordTimeTextView);
                    holder3.friendMessageTextView = (TextView) convertView.findViewById(R.id.friendMessageTextView);
                    holder3.dailyImageView = (ImageView) convertView.findViewById(R.id.dailyImageView);
                    convertView.setTag(holder3);
                    break;
                case TYPE_4:
                    convertView= inflater.inflate(R.layout.sc_update_3,parent, false);
                    holder4  = new ViewHolder4();
                    holder4.friendUserImageImageView = (ImageView) convertView.findViewById(R.id.friendUserImageImageView);
                    holder4.friendUserNameTextView = (TextView) convertView.findViewById(R.id.friendUserNameTextView);
                    holder4.friendRecordTimeTextView = (TextView) convertView.findViewById(R.id.friendRecordTimeTextView);
                    holder4.friendMessageTextView = (TextView) convertView.findViewById(R.id.friendMessageTextView);
                    holder4.lifeMedalImageView = (ImageView) convertView.findViewById(R.id.lifeMedalImageView);
                    convertView.setTag(holder4);
                    break;
            }
        } else {
            // A recycled view comes from a row of the same type, so its tag can be cast to that
            // type's holder without a findViewById lookup.
            switch (type) {
                case TYPE_1:
                    holder1 =(ViewHolder1) convertView.getTag();
                    break;
                case TYPE_2:
                    holder2 =(ViewHolder2) convertView.getTag();
                    break;
                case TYPE_3:
                    holder3 =(ViewHolder3) convertView.getTag();
                    break;
                case TYPE_4:
                    holder4 =(ViewHolder4) convertView.getTag();
                    break;
            }
        }
        // Binding runs for both new and recycled rows, so every field is set again here and no
        // data from a previous row remains.
        switch (type) {
            case TYPE_1:
                holder1.friendUserImageImageView.setImageDrawable(ls.get(position).getDrawable());
                holder1.friendUserNameTextView.setText(ls.get(position).getName());
                holder1.friendRecordTimeTextView.setText(ls.get(position).getTime());
                holder1.friendMessageTextView.setText(ls.get(position).getMessage());
                break;
            case TYPE_2:
                holder2.friendUserImageImageView.setImageDrawable(ls.get(position).getDrawable());
                holder2.friendUserNameTextView.setText(ls.get(position).getName());
                holder2.friendRecordTimeTextView.setText(ls.get(position).getTime());
                holder2.friendMessageTextView.setText(ls.get(position).getMessage());
                holder2.distanceTextViewValues.setText(ls.get(position).getDistanceTextViewValues());
                // The map is redrawn on every bind because a recycled MapView may still show the
                // previous row's route.
                setMapData(ls.get(position).getMapData(), holder2.bmapsView);
                break;
            case TYPE_3:
                holder3.friendUserImageImageView.setImageDrawable(ls.get(position).getDrawable());
                holder3.friendUserNameTextView.setText(ls.get(position).getName());
                holder3.friendRecordTimeTextView.setText(ls.get(position).getTime());
                holder3.friendMessageTextView.setText(ls.get(position).getMessage());
                // getDailyImageId and getLifeTimeImageId are used as drawable resource ids, unlike
                // the user image, which arrives as a Drawable.
                holder3.dailyImageView.setImageResource(ls.get(position).getDailyImageId());
                break;
            case TYPE_4:
                holder4.friendUserImageImageView.setImageDrawable(ls.get(position).getDrawable());
                holder4.friendUserNameTextView.setText(ls.get(position).getName());
                holder4.friendRecordTimeTextView.setText(ls.get(position).getTime());
                holder4.friendMessageTextView.setText(ls.get(position).getMessage());
                holder4.lifeMedalImageView.setImageResource(ls.get(position).getLifeTimeImageId());
                break;
        }
        return convertView;
    }

    /**
     * Each row of data holds a GPS latitude at index 0 and a longitude at index 1. The map is
     * cleared first, then centred on the first point whose conversion succeeds, and finally
     * overlaid with a polyline when there are 2 to 10000 points.
     */
    public void setMapData(double[][] data,MapView bmapsView) {
        //地图部分
        BaiduMap mBaidumap = bmapsView.getMap();
        if (mBaidumap == null) {
            return;
        }
        // Clearing before the empty-data check ensures a reused map drops an old route even when
        // the new item has no points.
        mBaidumap.clear();

        double[][] mapData = data;

        if (mapData == null || mapData.length <= 0) {
            return;
        }

        MapStatusUpdate mapStatusUpdate = null;
        // 定位到第一个点
        for (int i = 0; i < mapData.length; ++i) {
            // Every row needs at least two elements. The loop converts every point, but only the
            // first non-null result is used to move the map.
            LatLng point = new LatLng((double)mapData[i][0], (double)mapData[i][1]);

            //转换坐标系，从GPS坐标换成BD09坐标
            CoordinateConverter converter  = new CoordinateConverter();
            converter.coord(point);
            converter.from(CoordinateConverter.CoordType.GPS);
            LatLng desLatLng = converter.convert();

            // mapStatusUpdate doubles as a "centred yet" flag. For example, if point 0 converts to
            // null and point 1 does not, the map centres on point 1 and every later point is
            // ignored.
            if (desLatLng != null && mapStatusUpdate == null) {
                mapStatusUpdate = MapStatusUpdateFactory.newLatLng(desLatLng);
                mBaidumap.setMapStatus(mapStatusUpdate);
            }
        }

        // A single point can only centre the map, since a polyline needs at least two points.
        if (mapData.length < 2) {
            return;
        }

        // For example, with 10001 points the map is still centred on the first one, but no line is
        // drawn.
        if (mapData.length > 10000) {
            return;
        }


        //画polyline线
        List<LatLng> points = new ArrayList<LatLng>();
        // Points are converted a second time, independently of the centring loop, and added in
        // input order so the line follows the recorded sequence.
        for (int i = 0; i < mapData.length; ++i) {
            LatLng ll = new LatLng((double)mapData[i][0], (double)mapData[i][1]);
            CoordinateConverter converter  = new CoordinateConverter();
            converter.coord(ll);
            converter.from(CoordinateConverter.CoordType.GPS);
            points.add(converter.convert());
        }
        // The line is 10 pixels wide, and the ARGB colour 0xAAFF0000 is red with alpha 0xAA, so it
        // is partly see-through.
        OverlayOptions ooPolyline = new PolylineOptions().width(10).color(0xAAFF0000).points(points);
        // This clear leaves the new polyline as the only overlay; the map position set earlier is
        // kept.
        mBaidumap.clear();
        mBaidumap.addOverlay(ooPolyline);
    }

    /**
     * Each holder caches the views of one layout so that a recycled row skips findViewById. All
     * four holders share the avatar, name, time and message fields.
     */
    public class ViewHolder1{
        ImageView friendUserImageImageView;
        TextView friendUserNameTextView;
        TextView friendRecordTimeTextView;
        TextView friendMessageTextView;
    }
    /**
     * Adds the distance text and the MapView that setMapData draws into.
     */
    public class ViewHolder2{
        ImageView friendUserImageImageView;
        TextView friendUserNameTextView;
        TextView friendRecordTimeTextView;
        TextView friendMessageTextView;
        TextView distanceTextViewValues;
        MapView bmapsView;
    }
    /**
     * Adds the image set from getDailyImageId.
     */
    public class ViewHolder3 {
        ImageView friendUserImageImageView;
        TextView friendUserNameTextView;
        TextView friendRecordTimeTextView;
        TextView friendMessageTextView;
        ImageView dailyImageView;
    }
    /**
     * Adds the medal image set from getLifeTimeImageId.
     */
    public class ViewHolder4{
        ImageView friendUserImageImageView;
        TextView friendUserNameTextView;
        TextView friendRecordTimeTextView;
        TextView friendMessageTextView;
        ImageView lifeMedalImageView;
    }
}

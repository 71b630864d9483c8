/*
 * Feeds a list view of country dialing codes from two parallel static tables: `countries` holds
 * one row per entry, and `flagResIds` holds that entry's flag drawable at the same index. The
 * constructor flattens both into one list of AccountInfo records, built once and in order: an
 * optional recent-codes title, the countries resolved from "code:name" strings through
 * findCountryIndex, then an all-codes title and every table row. Each record uses AccountInfo
 * setters as plain slots: uname holds the section letter, mobile the dialing code, uid the country
 * name or title text, and status the flag resource id. getView reads those slots back to choose
 * one of three row looks, and reuses recycled views through a ViewHolder kept in each view's tag.
 */
package com.weldator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseAdapter over a fixed, precomputed list. The list is filled only in the constructor and never
 * changed afterwards, so nothing here calls notifyDataSetChanged.
 */
public class CountryCodeAdapter extends BaseAdapter {
    /**
     * Each row is {section letter, dialing code without "+", display name, two-letter region
     * code}. The letter is set only on the first row of each initial-letter group (e.g. "A" on
     * Afghanistan, "" on Albania); getView shows a letter bar only where it is non-empty. A
     * dialing code can repeat ("1" for Canada and United States, "599" for Curacao and Netherlands
     * Antilles), and a name can repeat with different codes (Dominican Republic has three rows). A
     * row is therefore identified by its code and name together, not by either one alone.
     */
    public final static String[][] countries = {
            {"A","93","Afghanistan","AF"},
            {"","355","Albania","AL"},
            {"","213","Algeria","DZ"},
            {"","1684","American Samoa","AS"},
            {"","376","Andorra","AD"},
            {"","244","Angola","AO"},
            {"","1264","Anguilla","AI"},
            {"","672","Antarctica","AQ"},
            {"","1268","Antigua and Barbuda","AG"},
            {"","54","Argentina","AR"},
            {"","374","Armenia","AM"},
            {"","297","Aruba","AW"},
            {"","61","Australia","AU"},
            {"","43","Austria","AT"},
            {"","994","Azerbaijan","AZ"},
            {"B","1242","Bahamas","BS"},
            {"","973","Bahrain","BH"},
            {"","880","Bangladesh","BD"},
            {"","1246","Barbados","BB"},
            {"","375","Belarus","BY"},
            {"","32","Belgium","BE"},
            {"","501","Belize","BZ"},
            {"","229","Benin","BJ"},
            {"","1441","Bermuda","BM"},
            {"","975","Bhutan","BT"},
            {"","591","Bolivia","BO"},
            {"","387","Bosnia and Herzegovina","BA"},
            {"","267","Botswana","BW"},
            {"","55","Brazil","BR"},
            {"","246","British Indian Ocean Territory","IO"},
            {"","1284","British Virgin Islands","VG"},
            {"","673","Brunei","BN"},
            {"","359","Bulgaria","BG"},
            {"","226","Burkina Faso","BF"},
            {"","257","Burundi","BI"},
            {"C","855","Cambodia","KH"},
            {"","237","Cameroon","CM"},
            {"","1","Canada","CA"},
            {"","238","Cape Verde","CV"},
            {"","1345","Cayman Islands","KY"},
            {"","236","Central African Republic","CF"},
            {"","235","Chad","TD"},
            {"","56","Chile","CL"},
            {"","86","China","CN"},
            {"","61","Christmas Island","CX"},
            {"","61","Cocos Islands","CC"},
            {"","57","Colombia","CO"},
            {"","269","Comoros","KM"},
            {"","682","Cook Islands","CK"},
            {"","506","Costa Rica","CR"},
            {"","385","Croatia","HR"},
            {"","53","Cuba","CU"},
            {"","599","Curacao","CW"},
            {"","357","Cyprus","CY"},
            {"","420","Czech Republic","CZ"},
            {"D","243","Democratic Republic of the Congo","CD"},
            {"","45","Denmark","DK"},
            {"","253","Djibouti","DJ"},
            {"","1767","Dominica","DM"},
            {"","1809","Dominican Republic","DO"},
            {"","1829","Dominican Republic","DO"},
            {"","1849","Dominican Republic","DO"},
            {"E","670","East Timor","TL"},
            {"","593","Ecuador","EC"},
            {"","20","Egypt","EG"},
            {"","503","El Salvador","SV"},
            {"","240","Equatorial Guinea","GQ"},
            {"","291","Eritrea","ER"},
            {"","372","Estonia","EE"},
            {"","251","Ethiopia","ET"},
            {"F","500","Falkland Islands","FK"},
            {"","298","Faroe Islands","FO"},
            {"","679","Fiji","FJ"},
            {"","358","Finland","FI"},
            {"","33","France","FR"},
            {"","594","French Guiana","GF"},
            {"","689","French Polynesia","PF"},
            {"G","241","Gabon","GA"},
            {"","220","Gambia","GM"},
            {"","995","Georgia","GE"},
            {"","49","Germany","DE"},
            {"","233","Ghana","GH"},
            {"","350","Gibraltar","GI"},
            {"","30","Greece","GR"},
            {"","299","Greenland","GL"},
            {"","1473","Grenada","GD"},
            {"","590","Guadeloupe","GP"},
            {"","1671","Guam","GU"},
            {"","502","Guatemala","GT"},
            {"","441481","Guernsey","GG"},
            {"","224","Guinea","GN"},
            {"","245","GuineaBissau","GW"},
            {"","592","Guyana","GY"},
            {"H","509","Haiti","HT"},
            {"","504","Honduras","HN"},
            {"","852","Hong Kong","HK"},
            {"","36","Hungary","HU"},
            {"I","354","Iceland","IS"},
            {"","91","India","IN"},
            {"","62","Indonesia","ID"},
            {"","98","Iran","IR"},
            {"","964","Iraq","IQ"},
            {"","353","Ireland","IE"},
            {"","441624","Isle of Man","IM"},
            {"","972","Israel","IL"},
            {"","39","Italy","IT"},
            {"","225","Ivory Coast","CI"},
            {"J","1876","Jamaica","JM"},
            {"","81","Japan","JP"},
            {"","441534","Jersey","JE"},
            {"","962","Jordan","JO"},
            {"K","7","Kazakhstan","KZ"},
            {"","254","Kenya","KE"},
            {"","686","Kiribati","KI"},
            {"","383","Kosovo","XK"},
            {"","965","Kuwait","KW"},
            {"","996","Kyrgyzstan","KG"},
            {"L","856","Laos","LA"},
            {"","371","Latvia","LV"},
            {"","961","Lebanon","LB"},
            {"","266","Lesotho","LS"},
            {"","231","Liberia","LR"},
            {"","218","Libya","LY"},
            {"","423","Liechtenstein","LI"},
            {"","370","Lithuania","LT"},
            {"","352","Luxembourg","LU"},
            {"M","853","Macau","MO"},
            {"","389","Macedonia","MK"},
            {"","261","Madagascar","MG"},
            {"","265","Malawi","MW"},
            {"","60","Malaysia","MY"},
            {"","960","Maldives","MV"},
            {"","223","Mali","ML"},
            {"","356","Malta","MT"},
            {"","692","Marshall Islands","MH"},
            {"","596","Martinique","MQ"},
            {"","222","Mauritania","MR"},
            {"","230","Mauritius","MU"},
            {"","262","Mayotte","YT"},
            {"","52","Mexico","MX"},
            {"","691","Micronesia","FM"},
            {"","373","Moldova","MD"},
            {"","377","Monaco","MC"},
            {"","976","Mongolia","MN"},
            {"","382","Montenegro","ME"},
            {"","1664","Montserrat","MS"},
            {"","212","Morocco","MA"},
            {"","258","Mozambique","MZ"},
            {"","95","Myanmar","MM"},
            {"N","264","Namibia","NA"},
            {"","674","Nauru","NR"},
            {"","977","Nepal","NP"},
            {"","31","Netherlands","NL"},
            {"","599","Netherlands Antilles","AN"},
            {"","687","New Caledonia","NC"},
            {"","64","New Zealand","NZ"},
            {"","505","Nicaragua","NI"},
            {"","227","Niger","NE"},
            {"","234","Nigeria","NG"},
            {"","683","Niue","NU"},
            {"","850","North Korea","KP"},
            {"","1670","Northern Mariana Islands","MP"},
            {"","47","Norway","NO"},
            {"O","968","Oman","OM"},
            {"P","92","Pakistan","PK"},
            {"","680","Palau","PW"},
            {"","970","Palestine","PS"},
            {"","507","Panama","PA"},
            {"","675","Papua New Guinea","PG"},
            {"","595","Paraguay","PY"},
            {"","51","Peru","PE"},
            {"","63","Philippines","PH"},
            {"","64","Pitcairn","PN"},
            {"","48","Poland","PL"},
            {"","351","Portugal","PT"},
            {"","1787","Puerto Rico","PR"},
            {"","1939","Puerto Rico","PR"},
            {"Q","974","Qatar","QA"},
            {"R","242","Republic of the Congo","CG"},
            {"","262","Reunion","RE"},
            {"","40","Romania","RO"},
            {"","7","Russia","RU"},
            {"","250","Rwanda","RW"},
            {"S","590","Saint Barthelemy","BL"},
            {"","290","Saint Helena","SH"},
            {"","1869","Saint Kitts and Nevis","KN"},
            {"","1758","Saint Lucia","LC"},
            {"","590","Saint Martin","MF"},
            {"","508","Saint Pierre and Miquelon","PM"},
            {"","1784","Saint Vincent and the Grenadines","VC"},
            {"","685","Samoa","WS"},
            {"","378","San Marino","SM"},
            {"","239","Sao Tome and Principe","ST"},
            {"","966","Saudi Arabia","SA"},
            {"","221","Senegal","SN"},
            {"","381","Serbia","RS"},
            {"","248","Seychelles","SC"},
            {"","232","Sierra Leone","SL"},
            {"","65","Singapore","SG"},
            {"","1721","Sint Maarten","SX"},
            {"","421","Slovakia","SK"},
            {"","386","Slovenia","SI"},
            {"","677","Solomon Islands","SB"},
            {"","252","Somalia","SO"},
            {"","27","South Africa","ZA"},
            {"","82","South Korea","KR"},
            {"","211","South Sudan","SS"},
            {"","34","Spain","ES"},
            {"","94","Sri Lanka","LK"},
            {"","249","Sudan","SD"},
            {"","597","Suriname","SR"},
            {"","47","Svalbard and Jan Mayen","SJ"},
            {"","268","Swaziland","SZ"},
            {"","46","Sweden","SE"},
            {"","41","Switzerland","CH"},
            {"","963","Syria","SY"},
            {"T","886","Taiwan","TW"},
            {"","992","Tajikistan","TJ"},
            {"","255","Tanzania","TZ"},
            {"","66","Thailand","TH"},
            {"","228","Togo","TG"},
            {"","690","Tokelau","TK"},
            {"","676","Tonga","TO"},
            {"","1868","Trinidad and Tobago","TT"},
            {"","216","Tunisia","TN"},
            {"","90","Turkey","TR"},
            {"","993","Turkmenistan","TM"},
            {"","1649","Turks and Caicos Islands","TC"},
            {"","688","Tuvalu","TV"},
            {"U","1340","U.S. Virgin Islands","VI"},
            {"","256","Uganda","UG"},
            {"","380","Ukraine","UA"},
            {"","971","United Arab Emirates","AE"},
            {"","44","United Kingdom","UK"},
            {"","1","United States","US"},
            {"","598","Uruguay","UY"},
            {"","998","Uzbekistan","UZ"},
            {"V","678","Vanuatu","VU"},
            {"","379","Vatican","VA"},
            {"","58","Venezuela","VE"},
            {"","84","Vietnam","VN"},
            {"W","681","Wallis and Futuna","WF"},
            {"","212","Western Sahara","EH"},
            {"Y","967","Yemen","YE"},
            {"Z","260","Zambia","ZM"},
            {"","263","Zimbabwe","ZW"}
    };

    /**
     * Parallel to `countries`: flagResIds[i] is the flag for countries[i]. That is why the three
     * Dominican Republic rows repeat flag_do and the two Puerto Rico rows repeat flag_pr. Adding,
     * removing or reordering a row in one array without the same change here shifts every later
     * flag onto the wrong country. If this array ends up shorter, the constructor loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public final static int[] flagResIds = {
            R.drawable.flag_af,
            R.drawable.flag_al,
            R.drawable.flag_dz,
            R.drawable.flag_as,
            R.drawable.flag_ad,
            R.drawable.flag_ao,
            R.drawable.flag_ai,
            R.drawable.flag_aq,
            R.drawable.flag_ag,
            R.drawable.flag_ar,
            R.drawable.flag_am,
            R.drawable.flag_aw,
            R.drawable.flag_au,
            R.drawable.flag_at,
            R.drawable.flag_az,
            R.drawable.flag_bs,
            R.drawable.flag_bh,
            R.drawable.flag_bd,
            R.drawable.flag_bb,
            R.drawable.flag_by,
            R.drawable.flag_be,
            R.drawable.flag_bz,
            R.drawable.flag_bj,
            R.drawable.flag_bm,
            R.drawable.flag_bt,
            R.drawable.flag_bo,
            R.drawable.flag_ba,
            R.drawable.flag_bw,
            R.drawable.flag_br,
            R.drawable.flag_io,
            R.drawable.flag_vg,
            R.drawable.flag_bn,
            R.drawable.flag_bg,
            R.drawable.flag_bf,
            R.drawable.flag_bi,
            R.drawable.flag_kh,
            R.drawable.flag_cm,
            R.drawable.flag_ca,
            R.drawable.flag_cv,
            R.drawable.flag_ky,
            R.drawable.flag_cf,
            R.drawable.flag_td,
            R.drawable.flag_cl,
            R.drawable.flag_cn,
            R.drawable.flag_cx,
            R.drawable.flag_cc,
            R.drawable.flag_co,
            R.drawable.flag_km,
            R.drawable.flag_ck,
            R.drawable.flag_cr,
            R.drawable.flag_hr,
            R.drawable.flag_cu,
            R.drawable.flag_cw,
            R.drawable.flag_cy,
            R.drawable.flag_cz,
            R.drawable.flag_cd,
            R.drawable.flag_dk,
            R.drawable.flag_dj,
            R.drawable.flag_dm,
            R.drawable.flag_do,
            R.drawable.flag_do,
            R.drawable.flag_do,
            R.drawable.flag_tl,
            R.drawable.flag_ec,
            R.drawable.flag_eg,
            R.drawable.flag_sv,
            R.drawable.flag_gq,
            R.drawable.flag_er,
            R.drawable.flag_ee,
            R.drawable.flag_et,
            R.drawable.flag_fk,
            R.drawable.flag_fo,
            R.drawable.flag_fj,
            R.drawable.flag_fi,
            R.drawable.flag_fr,
            R.drawable.flag_gf,
            R.drawable.flag_pf,
            R.drawable.flag_ga,
            R.drawable.flag_gm,
            R.drawable.flag_ge,
            R.drawable.flag_de,
            R.drawable.flag_gh,
            R.drawable.flag_gi,
            R.drawable.flag_gr,
            R.drawable.flag_gl,
            R.drawable.flag_gd,
            R.drawable.flag_gp,
            R.drawable.flag_gu,
            R.drawable.flag_gt,
            R.drawable.flag_gg,
            R.drawable.flag_gn,
            R.drawable.flag_gw,
            R.drawable.flag_gy,
            R.drawable.flag_ht,
            R.drawable.flag_hn,
            R.drawable.flag_hk,
            R.drawable.flag_hu,
            R.drawable.flag_is,
            R.drawable.flag_in,
            R.drawable.flag_id,
            R.drawable.flag_ir,
            R.drawable.flag_iq,
            R.drawable.flag_ie,
            R.drawable.flag_im,
            R.drawable.flag_il,
            R.drawable.flag_it,
            R.drawable.flag_ci,
            R.drawable.flag_jm,
            R.drawable.flag_jp,
            R.drawable.flag_je,
            R.drawable.flag_jo,
            R.drawable.flag_kz,
            R.drawable.flag_ke,
            R.drawable.flag_ki,
            R.drawable.flag_xk,
            R.drawable.flag_kw,
            R.drawable.flag_kg,
            R.drawable.flag_la,
            R.drawable.flag_lv,
            R.drawable.flag_lb,
            R.drawable.flag_ls,
            R.drawable.flag_lr,
            R.drawable.flag_ly,
            R.drawable.flag_li,
            R.drawable.flag_lt,
            R.drawable.flag_lu,
            R.drawable.flag_mo,
            R.drawable.flag_mk,
            R.drawable.flag_mg,
            R.drawable.flag_mw,
            R.drawable.flag_my,
            R.drawable.flag_mv,
            R.drawable.flag_ml,
            R.drawable.flag_mt,
            R.drawable.flag_mh,
            R.drawable.flag_mq,
            R.drawable.flag_mr,
            R.drawable.flag_mu,
            R.drawable.flag_yt,
            R.drawable.flag_mx,
            R.drawable.flag_fm,
            R.drawable.flag_md,
            R.drawable.flag_mc,
            R.drawable.flag_mn,
            R.drawable.flag_me,
            R.drawable.flag_ms,
            R.drawable.flag_ma,
            R.drawable.flag_mz,
            R.drawable.flag_mm,
            R.drawable.flag_na,
            R.drawable.flag_nr,
            R.drawable.flag_np,
            R.drawable.flag_nl,
            R.drawable.flag_an,
            R.drawable.flag_nc,
            R.drawable.flag_nz,
            R.drawable.flag_ni,
            R.drawable.flag_ne,
            R.drawable.flag_ng,
            R.drawable.flag_nu,
            R.drawable.flag_kp,
            R.drawable.flag_mp,
            R.drawable.flag_no,
            R.drawable.flag_om,
            R.drawable.flag_pk,
            R.drawable.flag_pw,
            R.drawable.flag_ps,
            R.drawable.flag_pa,
            R.drawable.flag_pg,
            R.drawable.flag_py,
            R.drawable.flag_pe,
            R.drawable.flag_ph,
            R.drawable.flag_pn,
            R.drawable.flag_pl,
            R.drawable.flag_pt,
            R.drawable.flag_pr,
            R.drawable.flag_pr,
            R.drawable.flag_qa,
            R.drawable.flag_cg,
            R.drawable.flag_re,
            R.drawable.flag_ro,
            R.drawable.flag_ru,
            R.drawable.flag_rw,
            R.drawable.flag_bl,
            R.drawable.flag_sh,
            R.drawable.flag_kn,
            R.drawable.flag_lc,
            R.drawable.flag_mf,
            R.drawable.flag_pm,
            R.drawable.flag_vc,
            R.drawable.flag_ws,
            R.drawable.flag_sm,
            R.drawable.flag_st,
            R.drawable.flag_sa,
            R.drawable.flag_sn,
            R.drawable.flag_rs,
            R.drawable.flag_sc,
            R.drawable.flag_sl,
            R.drawable.flag_sg,
            R.drawable.flag_sx,
            R.drawable.flag_sk,
            R.drawable.flag_si,
            R.drawable.flag_sb,
            R.drawable.flag_so,
            R.drawable.flag_za,
            R.drawable.flag_kr,
            R.drawable.flag_ss,
            R.drawable.flag_es,
            R.drawable.flag_lk,
            R.drawable.flag_sd,
            R.drawable.flag_sr,
            R.drawable.flag_sj,
            R.drawable.flag_sz,
            R.drawable.flag_se,
            R.drawable.flag_ch,
            R.drawable.flag_sy,
            R.drawable.flag_tw,
            R.drawable.flag_tj,
            R.drawable.flag_tz,
            R.drawable.flag_th,
            R.drawable.flag_tg,
            R.drawable.flag_tk,
            R.drawable.flag_to,
            R.drawable.flag_tt,
            R.drawable.flag_tn,
            R.drawable.flag_tr,
            R.drawable.flag_tm,
            R.drawable.flag_tc,
            R.drawable.flag_tv,
            R.drawable.flag_vi,
            R.drawable.flag_ug,
            R.drawable.flag_ua,
            R.drawable.flag_ae,
            R.drawable.flag_uk,
            R.drawable.flag_us,
            R.drawable.flag_uy,
            R.drawable.flag_uz,
            R.drawable.flag_vu,
            R.drawable.flag_va,
            R.drawable.flag_ve,
            R.drawable.flag_vn,
            R.drawable.flag_wf,
            R.drawable.flag_eh,
            R.drawable.flag_ye,
            R.drawable.flag_zm,
            R.drawable.flag_zw
    };

    /**
     * Used for the two section title strings and for the LayoutInflater in getView.
     */
    private Context context;
    /**
     * The flat row list that getCount, getItem and getView index into. Headers and country rows
     * are mixed in display order, so a position counts headers too.
     */
    private List<AccountInfo> items = new ArrayList<AccountInfo>();

    /**
     * recentCode holds "dialing code:country name" strings in the order they should be listed. A
     * null array throws NullPointerException at the length check. An empty array leaves out the
     * recent section entirely, so the list starts at the all-codes title.
     */
    public CountryCodeAdapter(Context context, String[] recentCode) {
        this.context = context;

        // The recent title is added only when there is at least one entry. It still appears if no
        // entry resolves, leaving a title with no rows under it.
        if (recentCode.length > 0) {
            // A header record. The empty mobile is what getView uses to draw it as a title row, so
            // a header must never get a dialing code.
            AccountInfo item = new AccountInfo();
            item.setUname("");
            item.setMobile("");
            item.setUid(context.getString(R.string.recent_code));
            items.add(item);

            for (int i=0; i<recentCode.length; i++) {
                // Each entry is looked up separately and duplicates are not filtered, so a
                // repeated entry shows the same country twice in this section.
                int index = findCountryIndex(recentCode[i]);
                // An unresolvable entry is skipped. For {"44:United Kingdom", "0:X", "1:Canada"},
                // United Kingdom and Canada are listed.
                if (index >= 0) {
                    // Unlike the full list, uname is left empty here even when the table row has a
                    // section letter. A recent row therefore never shows a letter bar, and letter
                    // groups stay confined to the all-codes section.
                    item = new AccountInfo();
                    item.setUname("");
                    item.setMobile(countries[index][1]);
                    item.setUid(countries[index][2]);
                    // The flag is taken by the same index as the text columns, which relies on the
                    // two tables staying parallel.
                    item.setStatus(flagResIds[index]);
                    items.add(item);
                } else
                    continue;
            }
        }

        // This title is always added, so the list always has at least one title row followed by
        // every table row, even when recentCode is empty.
        AccountInfo item = new AccountInfo();
        item.setUname("");
        item.setMobile("");
        item.setUid(context.getString(R.string.all_code));
        items.add(item);

        // Copies every table row in table order. Each loop step creates a new AccountInfo, so no
        // record is shared between positions or with the recent section.
        for (int i=0; i<countries.length; i++) {
            item = new AccountInfo();
            // Copied as is: "" for most rows and a letter for the first of each group. This
            // decides whether getView shows the letter bar above the row.
            item.setUname(countries[i][0]);
            item.setMobile(countries[i][1]);
            item.setUid(countries[i][2]);
            item.setStatus(flagResIds[i]);
            items.add(item);
        }
    }

    // Looks up an entry written as "dialing code:country name"
    public static int findCountryIndex(String countryCode) {
        // The input must contain a colon followed by a name. For "44" or "44:", split yields a
        // single element. Any row with dialing code "44" then reaches parts[1] and throws
        // ArrayIndexOutOfBoundsException. If no row has that code, the method returns -1. Parts
        // after a second colon are ignored.
        String[] parts = countryCode.split(":");
        for (int i=0; i<countries.length; i++) {
            // The code is checked before the name, and both must match exactly, case included.
            // "1:Canada" and "1:United States" thus resolve to different rows even though they
            // share a code.
            if (countries[i][1].equals(parts[0])) {
                if (countries[i][2].equals(parts[1])) {
                    return i;
                }
            }
        }
        // -1 means no row matched both fields. The constructor relies on the sign of this value to
        // skip the entry.
        return -1;
    }

    @Override
    public int getCount() {
        // Includes header rows, so for one resolved recent entry the count is the table length
        // plus three: two titles and one recent row.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the AccountInfo record at position i, header or country. Callers must cast it,
        // and for headers they get a record with an empty dialing code and no flag set.
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the id. It is stable only because the list never changes
        // after construction.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row view is inflated and its child views are looked up once. After that, the
        // holder stored with setTag lets a recycled view skip findViewById on every bind.
        if (view == null) {
            holder = new ViewHolder();
            // Every position inflates the same layout, which holds the title, letter and country
            // parts together. The row type is expressed only by toggling visibility below, so any
            // recycled view can serve any position.
            view = LayoutInflater.from(context).inflate(R.layout.item_country, null);
            holder.titleLayout = (RelativeLayout) view.findViewById(R.id.rl_title);
            holder.titleText = (TextView) view.findViewById(R.id.tv_title);
            holder.letterLayout = (RelativeLayout) view.findViewById(R.id.rl_letter);
            holder.firstLetterText = (TextView) view.findViewById(R.id.tv_first_letter);
            holder.countryLayout = (LinearLayout) view.findViewById(R.id.ll_country);
            holder.flagImage = (ImageView) view.findViewById(R.id.iv_country_flag);
            holder.countryNameText = (TextView) view.findViewById(R.id.tv_country_name);
            holder.countryCodeText = (TextView) view.findViewById(R.id.tv_country_code);
            view.setTag(holder);
        } else {
            // A recycled view may last have shown a different row type. That is why each branch
            // below sets the visibility of every part again rather than assuming a prior state.
            holder = (ViewHolder) view.getTag();
        }
        // Items without a dialing code are section headers
        if (items.get(i).getMobile().isEmpty()) {
            // Both the letter bar and the country part are hidden, so a title row shows only the
            // uid text, which for headers is the resolved recent or all title string.
            holder.letterLayout.setVisibility(View.GONE);
            holder.countryLayout.setVisibility(View.GONE);
            holder.titleLayout.setVisibility(View.VISIBLE);
            holder.titleText.setText(items.get(i).getUid());
        } else {
            holder.titleLayout.setVisibility(View.GONE);
            // An empty uname means either a non-first row of a letter group or a recent row. Only
            // the first row of a group, e.g. Bahamas with "B", gets the letter bar above its
            // country line.
            if (items.get(i).getUname().isEmpty()) {
                holder.letterLayout.setVisibility(View.GONE);
                holder.countryLayout.setVisibility(View.VISIBLE);
            } else {
                holder.letterLayout.setVisibility(View.VISIBLE);
                holder.countryLayout.setVisibility(View.VISIBLE);
                // The letter text is written only when its bar is visible. Stale text left in a
                // hidden bar from a recycled view is never seen.
                holder.firstLetterText.setText(items.get(i).getUname());
            }
            // Country records always carry a flag id from flagResIds, so a valid resource is set.
            // Header records never reach this line.
            holder.flagImage.setImageResource(items.get(i).getStatus());
            holder.countryNameText.setText(items.get(i).getUid());
            // The table stores codes without a plus sign, so "1684" for American Samoa is shown as
            // "+1684".
            holder.countryCodeText.setText("+" + items.get(i).getMobile());
        }
        return view;
    }

    /**
     * Holds the child views of one inflated row, stored in that row's tag. It is a static nested
     * class, so it keeps no reference to an adapter instance. A field here must be filled in the
     * inflate branch of getView, or a bind would find it null.
     */
    final static class ViewHolder {
        RelativeLayout titleLayout;
        TextView titleText;
        RelativeLayout letterLayout;
        TextView firstLetterText;
        LinearLayout countryLayout;
        ImageView flagImage;
        TextView countryNameText;
        TextView countryCodeText;
    }
}

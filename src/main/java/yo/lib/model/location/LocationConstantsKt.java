/*
 * Names location ids as decimal strings, picks the default location, and gives a JSON node
 * describing it. It also builds country lists for Friday–Saturday weekends and left-hand traffic
 * from these ids. The weekend list also has a HashSet form for lookups, which a setter can
 * replace.
 */
package yo.lib.model.location;

import java.util.Arrays;
import java.util.HashSet;

public final class LocationConstantsKt {
	// Oxford, GB: 2640729
	public static final String ID_OXFORD = "2640729";
	/**
	 * The default id is the Oxford id, the same place OXFORD_LOCATION_INFO_NODE_STRING describes.
	 */
	public static final String LOCATION_ID_DEFAULT = ID_OXFORD;
	public static final String ID_LA = "5368361";
	public static final String ID_BERLIN = "2950159";
	public static final String ID_MOSCOW = "524901";
	public static final String ID_SPB = "498817";  // same as Peter's Burg
	/**
	 * Holds the same string as ID_SPB, so either name matches in comparisons.
	 */
	public static final String ID_PETERSBURG = "498817";
	private static final String ID_CHINA = "1814991";
	public static final String ID_PARIS = "2988507";
	public static final String ID_ROMANIA = "798549";
	public static final String ID_POLAND = "798544";
	public static final String ID_ALBANIA = "783754";
	public static final String ID_BOSNIA = "3277605";
	public static final String ID_CROATIA = "3202326";
	public static final String ID_KOSOVO = "831053";
	public static final String ID_MACEDONIA = "718075";
	public static final String ID_MONTENEGRO = "3194884";
	public static final String ID_SLOVENIA = "3190538";
	public static final String ID_SERBIA = "6290252";
	public static final String ID_UAE = "290557";
	public static final String ID_LIECHTENSTEIN = "3042058";
	public static final String ID_BAILWICK = "3042142";
	public static final String ID_NETHERLANDS = "2750405";
	public static final String ID_GERMANY = "2921044";
	public static final String ID_BELGIUM = "2802361";
	public static final String ID_SAN_MARINO = "3168068";
	public static final String ID_ANDORRA = "3041565";
	public static final String ID_SPAIN = "2510769";
	public static final String ID_IRELAND = "2963597";
	public static final String ID_FRANCE = "3017382";
	public static final String ID_ITALY = "3175395";
	public static final String ID_VATICAN = "3164670";
	public static final String ID_PORTUGAL = "2264397";
	public static final String ID_FINLAND = "660013";
	public static final String ID_SWEDEN = "2661886";
	public static final String ID_NORWAY = "3144096";
	public static final String ID_SVALBARD = "607072";
	public static final String ID_OSLO = "3143244";
	public static final String ID_DENMARK = "2623032";
	public static final String ID_ICELAND = "2629691";
	public static final String ID_ALAND_ISLANDS = "661882";
	public static final String ID_FAROE_ISLANDS = "2622320";
	/**
	 * Ids are plain strings compared as text, so lookups need the exact digits with no prefix or
	 * padding.
	 */
	public static final String ID_GN_RUSSIA = "2017370";
	public static final String ID_GN_UKRAINE = "690791";
	public static final String ID_GN_BELARUS = "630336";
	public static final String ID_GN_KAZAKHSTAN = "1522867";
	public static final String ID_UZBEKISTAN = "1512440";
	public static final String ID_TURKEY = "298795";
	public static final String ID_GN_GRECE = "390903";
	public static final String ID_HUNGARY = "719819";
	public static final String ID_MOLDOVA = "617790";
	public static final String ID_BULGARIA = "732800";
	public static final String ID_CYPRUS = "146669";
	public static final String ID_KIEV = "703448";
	public static final String ID_MONACO = "2993457";

	public static final String ID_EGYPT = "357994";
	public static final String ID_SAUDI_ARABIA = "102358";
	public static final String ID_INDIA = "1269750";

	public static final String ID_ENGLAND = "6269131";
	public static final String ID_NORTHERN_IRELAND = "2641364";
	public static final String ID_JAPAN = "1861060";
	public static final String ID_AUSTRALIA = "2077456";
	public static final String ID_SOUTH_AFRICA = "953987";
	public static final String ID_HONG_KONG = "1819730";
	public static final String ID_SYDNEY = "2147714";
	public static final String ID_THAILAND = "1605651";

	public static final String ID_GIBRALTAR = "2411586";
	public static final String ID_NEW_YORK = "5128581";
	public static final String ID_ESTONIA = "453733";
	public static final String ID_LATVIA = "458258";
	public static final String ID_LITHUANIA = "597427";
	public static final String ID_CZECHIA = "3077311";
	public static final String ID_AUSTRIA = "2782113";
	public static final String ID_SWITZERLAND = "2658434";
	public static final String ID_GN_US = "6252001";
	public static final String ID_GN_CANADA = "6251999";
	public static final String ID_UK = "2635167";
	public static final String ID_WALES = "2634895";
	public static final String ID_SCOTLAND = "2638360";
	public static final String ID_LUXEMBOURG = "2960313";
	public static final String ID_SLOVAK = "3057568";
	public static final String ID_STATE_NEW_YORK = "5128638";
	public static final String ID_MALTA = "2562770";
	public static final String ID_STATE_CALIFORNIA = "5332921";
	public static final String ID_TRINIDAD_TOBAGO = "3573591";
	public static final String ID_MALASIA = "1733045";

	/**
	 * Built by concatenation so the ids stay in step with the constants. The id field is "gn:"
	 * followed by ID_OXFORD, and path joins ID_UK, ID_ENGLAND and ID_OXFORD with slashes.
	 * Coordinates are JSON strings, not numbers, and the leading spaces and tab are only layout,
	 * ignored by a JSON parser.
	 */
	public static final String OXFORD_LOCATION_INFO_NODE_STRING  = "        {\n" +
			"            \"landscape\": \"com.yowindow.village\",\n" +
			"\t\t    \"server\": {\n" +
			"                \"id\": \"gn:" + ID_OXFORD + "\",\n" +
			"                \"name\": \"Oxford\",\n" +
			"                \"path\": \"" + ID_UK + "/" + ID_ENGLAND + "/" + ID_OXFORD + "\",\n" +
			"                \"latitude\": \"51.75\",\n" +
			"                \"longitude\": \"-1.26\",\n" +
			"                \"e_time_zone\": \"01:00\",\n" +
			"                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n" +
			"                \"icao\": \"EGTK\",\n" +
			"                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n" +
			"            }\n" +
			"        }";
	private static final String ID_TURKMENISTAN = "1218197";
	private static final String ID_TAJIKISTAN = "1220409";
	private static final String ID_AZERBAIDJAN = "587116";
	private static final String ID_GEORGIA = "614540";
	private static final String ID_IRAN = "130758";
	private static final String ID_IRAQ = "99237";
	public static final String ID_ISRAEL = "294640";
	private static final String ID_LEBANON = "272103";
	public static final String ID_QATAR = "289688";
	public static final String ID_AFGHANISTAN = "1149361";
	private static final String ID_KYRGYZSTAN = "1527747";
	private static final String ID_SOUTH_KOREA = "1835841";
	private static final String ID_SRI_LANKA = "1227603";
	private static final String ID_MAROCCO = "2542007";
	private static final String ID_TUNISIA = "2464470";
	public static final String ID_ALGERIA = "2589581";
	private static final String ID_MONGOLIA = "2029969";
	private static final String ID_CHILE = "3895114";
	private static final String ID_PERU = "3932488";
	private static final String ID_BRAZIL = "3469034";
	private static final String ID_ARGENTINA = "3865483";
	private static final String ID_CUBA = "3562981";
	private static final String ID_MEXICO = "3996063";
	private static final String ID_NEW_ZEALAND = "2186224";

	/**
	 * Returns the shared array itself, not a copy, so a change to its elements is seen by every
	 * caller.
	 */
	public static final String[] getFRI_SAT_WEEKEND_COUNTRIES() {
		return FRI_SAT_WEEKEND_COUNTRIES;
	}

	/**
	 * Eight ids; the set below is built from a copy, so later writes into this array do not reach
	 * the set.
	 */
	private static final String[] FRI_SAT_WEEKEND_COUNTRIES = new String[]{
			ID_ALGERIA, ID_AFGHANISTAN, ID_EGYPT, ID_ISRAEL, ID_QATAR, ID_UAE, ID_SAUDI_ARABIA, ID_MALASIA
	};

	/**
	 * Returns whichever set was stored last: the one built at class load or one passed to the
	 * setter.
	 */
	public static final HashSet<String> getFRI_SAT_WEEKEND_COUNTRIES_SET() {
		return FRI_SAT_WEEKEND_COUNTRIES_SET;
	}

	/**
	 * Must stay after the array: static fields initialise top to bottom, and above it
	 * Arrays.copyOf would see null and class initialisation would fail. It is not final, so the
	 * setter can swap it.
	 */
	private static HashSet<String> FRI_SAT_WEEKEND_COUNTRIES_SET = new HashSet<>(Arrays.asList(Arrays.copyOf(FRI_SAT_WEEKEND_COUNTRIES, FRI_SAT_WEEKEND_COUNTRIES.length)));

	/**
	 * Stores the given set as is, null included, after which this set and the array can disagree.
	 */
	public static final void setFRI_SAT_WEEKEND_COUNTRIES_SET(HashSet<String> set) {
		FRI_SAT_WEEKEND_COUNTRIES_SET = set;
	}

	/**
	 * Returns the shared array itself; this list has no set form or setter in this class.
	 */
	public static final String[] getLEFT_HAND_TRAFFIC_COUNTRIES() {
		return LEFT_HAND_TRAFFIC_COUNTRIES;
	}

	/**
	 * Eight ids; ID_UK here is the same id used as the first path segment in the Oxford node
	 * above.
	 */
	private static final String[] LEFT_HAND_TRAFFIC_COUNTRIES = new String[]{
			ID_UK, ID_INDIA, ID_JAPAN, ID_AUSTRALIA, ID_SOUTH_AFRICA, ID_THAILAND, ID_HONG_KONG, ID_IRELAND
	};
}

/*
 * Seeds the local Realm database with one sample map and its markers, so the map screen has
 * content to show. createData opens a write transaction through BelsatroRealmHelper, passes its
 * Realm to createMapTestData, and attaches the caller's listener with onAfterTransaction before
 * runTransactionAsync starts the work. createMapTestData first looks for a map whose "key" field
 * equals the payload, and if one exists it only logs. Otherwise it builds the map with its style,
 * controls, start point and twelve search helps and writes it, then builds twelve markers and
 * writes them in a second copyToRealmOrUpdate call. The markers are tied to the map only by the
 * string in their mapKey field, not through a list on the map object.
 */
package com.belsatro.sdk.activity.content.map.test;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroSearchHelp;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapControlData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapPoint;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;
import io.realm.RealmList;

/**
 * Holds only static seeding methods and keeps no state between calls, so every run rebuilds the
 * whole object graph from the literals below.
 */
public class TestMapDataCreator {

    /**
     * Key given to the seeded map and copied into every marker's mapKey, which is how the markers
     * point back to their map; changing it here changes both sides together.
     */
    public static final String MAP_TEST_KEY = "test";

    /**
     * Entry point for seeding outside an existing transaction. The payload is passed straight
     * through as the key to look for, and onSuccess is registered with onAfterTransaction before
     * runTransactionAsync is called, so the listener is in place before the write begins.
     */
    public static void createData(String payload, BelsatroRealmHelper.OnAfterTransactionListener onSuccess) {
        // The lambda receives the transaction's Realm, and createMapTestData relies on that Realm
        // being inside a write transaction, because Realm's copyToRealmOrUpdate cannot write
        // outside one.
        BelsatroRealmHelper.transaction(realm -> {
            createMapTestData(payload, realm);
        }).onAfterTransaction(onSuccess).runTransactionAsync();
    }

    /**
     * Builds and stores the sample data on the given Realm; callers that bypass createData must
     * open a write transaction themselves. Nothing is returned, and the only outcomes are the log
     * line or the stored map and markers.
     */
    public static void createMapTestData(final String payload, final Realm realm) {
        // Looks up the first BelsatroMapData whose "key" field equals payload; only a null result
        // lets the seeding branch run.
        BelsatroMapData md = RealmQueryHelper.findFirstByField(realm, BelsatroMapData.class, "key", payload);
        // Icon key shared by every search help except the first. Each help still gets its own
        // BelsatroImageData object that carries this key.
        final String searchIcon = "Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL1d6QW9vMmdzcTU0S0ZqOHFxYWRL";

        // An existing map stops all work and nothing is updated, so edits to the values below
        // reach a database that already holds the map only after that stored map is removed.
        if (md != null) {
            QLog.d("TestMAPDataCreator", "Map test data already created");
        } else {
            // The map is built unmanaged in memory, and fields set on md after the
            // copyToRealmOrUpdate call further down would not reach the database, so every map
            // field must be set before that call.
            md = new BelsatroMapData();
            // The stored key is always MAP_TEST_KEY, not payload. With payload "test", a second
            // call finds the map and returns at the check above; with payload "demo", the lookup
            // misses every time and this branch reruns, upserting the same "test" map and markers
            // again.
            md.setKey(MAP_TEST_KEY);
            md.setTitle("What is Lorem Ipsum?");
            md.setDescription("Lorem Ipsum is simply dummy text of the printing and typesetting industry. Lorem Ipsum has been the industry's standard dummy text ever since the 1500s, when an unknown printer took a galley of type and scrambled it to make a type specimen book. It has survived not only five centuries, but also the leap into electronic typesetting, remaining essentially unchanged. It was popularised in the 1960s with the release of Letraset sheets containing Lorem Ipsum passages, and more recently with desktop publishing software like Aldus PageMaker including versions of Lorem Ipsum.");

            // Main image of the map, referenced only by its key string; each image reference in
            // this method gets a fresh BelsatroImageData object.
            BelsatroImageData img1 = new BelsatroImageData();
            img1.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL2ZOMko4UE1wRmdSMHFCT2E1OVZt");
            md.setImageData(img1);

            // Colours are resolved from app resources through BelsatroSettings and stored as hex
            // strings via colorToHex, so the style holds text rather than Android colour ints.
            BelsatroStyle style = new BelsatroStyle();
            style.setAlpha(2.0);
            style.setWidth(1);
            style.setBgColor(BelsatroUtil.color().colorToHex(BelsatroSettings.getColor(R.color.belsatro_red)));
            style.setPrimaryColor(BelsatroUtil.color().colorToHex(BelsatroSettings.getColor(R.color.belsatro_primary)));
            md.setStyle(style);

            // The start point lies at latitude 60.1723, longitude 24.9448; marker2 below uses
            // exactly the same coordinates.
            BelsatroMapPoint sp = new BelsatroMapPoint();
            sp.setLat(60.17230725213438);
            sp.setLon(24.94475068954761);
            md.setStartPoint(sp);

            // Sets which features the map screen offers. Zoom is limited to 10 through 20 and
            // starts at 18, inside that range, so any change to zoomStart should stay between
            // zoomMin and zoomMax.
            BelsatroMapControlData cmd = new BelsatroMapControlData();
            cmd.setMapMoveEnabled(true);
            cmd.setSearchEnabled(true);
            cmd.setNativeToolbar(true);
            cmd.setZoomEnabled(true);
            cmd.setBottomDrawer(true);
            cmd.setZoomMin(10);
            cmd.setZoomMax(20);
            cmd.setMapEnabled(true);
            cmd.setListEnabled(true);
            cmd.setZoomStart(18);
            // The start mode is the string "map", while setMapEnabled and setListEnabled are both
            // true above.
            cmd.setStartMode("map");
            md.setControls(cmd);

            // The twelve search helps are added in order below, each pairing a term with its own
            // icon object, and the list is attached to md before the map is written.
            final RealmList<BelsatroSearchHelp> searchHelps = new RealmList<>();

            // Only this first help has an image key of its own; the other eleven reuse searchIcon.
            final BelsatroImageData h1img = new BelsatroImageData();
            h1img.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL0p5UWpzVW1vclBtVmF1anlMR2U5");
            final BelsatroSearchHelp sh1 = new BelsatroSearchHelp();
            sh1.setTerm("OFFICE");
            sh1.setIcon(h1img);
            searchHelps.add(sh1);

            final BelsatroImageData h2img = new BelsatroImageData();
            h2img.setKey(searchIcon);
            final BelsatroSearchHelp sh2 = new BelsatroSearchHelp();
            sh2.setTerm("RESTAURANT");
            sh2.setIcon(h2img);
            searchHelps.add(sh2);

            final BelsatroImageData h3img = new BelsatroImageData();
            h3img.setKey(searchIcon);
            final BelsatroSearchHelp sh3 = new BelsatroSearchHelp();
            sh3.setTerm("Beach");
            sh3.setIcon(h3img);
            searchHelps.add(sh3);

            final BelsatroImageData h4img = new BelsatroImageData();
            h4img.setKey(searchIcon);
            final BelsatroSearchHelp sh4 = new BelsatroSearchHelp();
            sh4.setTerm("Forest");
            sh4.setIcon(h4img);
            searchHelps.add(sh4);

            final BelsatroImageData h5img = new BelsatroImageData();
            h5img.setKey(searchIcon);
            final BelsatroSearchHelp sh5 = new BelsatroSearchHelp();
            sh5.setTerm("School");
            sh5.setIcon(h5img);
            searchHelps.add(sh5);

            final BelsatroImageData h6img = new BelsatroImageData();
            h6img.setKey(searchIcon);
            final BelsatroSearchHelp sh6 = new BelsatroSearchHelp();
            sh6.setTerm("University");
            sh6.setIcon(h6img);
            searchHelps.add(sh6);

            final BelsatroImageData h7img = new BelsatroImageData();
            h7img.setKey(searchIcon);
            final BelsatroSearchHelp sh7 = new BelsatroSearchHelp();
            sh7.setTerm("Supermarket");
            sh7.setIcon(h7img);
            searchHelps.add(sh7);

            final BelsatroImageData h8img = new BelsatroImageData();
            h8img.setKey(searchIcon);
            final BelsatroSearchHelp sh8 = new BelsatroSearchHelp();
            sh8.setTerm("Library");
            sh8.setIcon(h8img);
            searchHelps.add(sh8);

            final BelsatroImageData h9img = new BelsatroImageData();
            h9img.setKey(searchIcon);
            final BelsatroSearchHelp sh9 = new BelsatroSearchHelp();
            sh9.setTerm("Hospital");
            sh9.setIcon(h9img);
            searchHelps.add(sh9);

            final BelsatroImageData h10img = new BelsatroImageData();
            h10img.setKey(searchIcon);
            final BelsatroSearchHelp sh10 = new BelsatroSearchHelp();
            sh10.setTerm("Football Filed");
            sh10.setIcon(h10img);
            searchHelps.add(sh10);

            final BelsatroImageData h11img = new BelsatroImageData();
            h11img.setKey(searchIcon);
            final BelsatroSearchHelp sh11 = new BelsatroSearchHelp();
            sh11.setTerm("Clubs");
            sh11.setIcon(h11img);
            searchHelps.add(sh11);

            final BelsatroImageData h12img = new BelsatroImageData();
            h12img.setKey(searchIcon);
            final BelsatroSearchHelp sh12 = new BelsatroSearchHelp();
            sh12.setTerm("Museum");
            sh12.setIcon(h12img);
            searchHelps.add(sh12);

            // This must come before copyToRealmOrUpdate so the helps are copied together with the
            // map.
            md.setSearchHelp(searchHelps);
            md.setNext("Next");
            // Copies md and the objects it references (image, style, start point, controls, search
            // helps) into the Realm, inserting the map or, for an existing primary key, updating
            // it. The map is written before the marker list is even built, and both writes share
            // the surrounding transaction.
            realm.copyToRealmOrUpdate(md);

            // Collects all twelve markers so they can be written with a single call at the end of
            // the method.
            final RealmList<BelsatroMapMarkerData> markers = new RealmList<>();

            // Each marker uses two images: mi holds the picture for the place and mii the marker
            // icon. Every mii in this method carries the same key, so all markers share one icon
            // image.
            final BelsatroImageData mi1 = new BelsatroImageData();
            mi1.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL1pGUmtHM1NVbmdUUkhQcFhIS214");
            final BelsatroImageData mii1 = new BelsatroImageData();
            mii1.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL1hrMzB1Q3ZTTEtoaFloMDEwWlY3");
            // A "point" marker carries a one-element point list; the polyline and polygon markers
            // further down carry four points each.
            final RealmList<BelsatroMapPoint> mpl1 = new RealmList<>();
            BelsatroMapPoint mp1 = new BelsatroMapPoint();
            mp1.setLat(60.17358112018035);
            mp1.setLon(24.939122047997458);
            mpl1.add(mp1);
            BelsatroMapMarkerData mdx1 = new BelsatroMapMarkerData();
            // Article and navigation are set to null explicitly; only marker4 below gets a
            // navigation object.
            mdx1.setArticle(null);
            mdx1.setKey("marker1");
            // MAP_TEST_KEY in mapKey is the only link between this marker and the map stored
            // above.
            mdx1.setMapKey(MAP_TEST_KEY);
            mdx1.setTitle("Woolshed Helsinki");
            mdx1.setDescription("Great location, fantastic burgers 🍔 as well as other food in a lovely sportsbar and pub-like atmosphere. Check out their tasty variety of different drinks with friends their, too!\nThanks for this great experience!");
            mdx1.setImage(mi1);
            // The type strings used in this method are "point", "circle", "polyline" and
            // "polygon".
            mdx1.setType("point");
            mdx1.setMarkerIcon(mii1);
            mdx1.setNavigation(null);
            // The radius differs per marker: 10 here, 100 for marker2, 50 for marker3 and 20 for
            // all the rest.
            mdx1.setRadius(10);
            // This zoom range of 1 through 20 reaches lower than the map's own zoomMin of 10.
            mdx1.setZoomMin(1);
            mdx1.setZoomMax(20);
            mdx1.setPoints(mpl1);
            // Of these five terms, only RESTAURANT equals a search help term exactly, including
            // its case.
            mdx1.setSearchTerms(new RealmList<>("RESTAURANT", "BURGER", "PIZZA", "SHUSHI", "BBQ"));

            // Every marker gets its own style and rectangle objects rather than sharing one. Point
            // and circle markers use 30 by 30 with elevation 5 and a top margin of 5, and only the
            // top edge of the margin is set.
            BelsatroStyle s14 = new BelsatroStyle();
            s14.setHeight(30);
            s14.setWidth(30);
            s14.setElevation(5);
            BelsatroRectangle rec14 = new BelsatroRectangle();
            rec14.setTop(5);
            s14.setMargin(rec14);
            mdx1.setStyle(s14);
            markers.add(mdx1);

            final BelsatroImageData mi2 = new BelsatroImageData();
            mi2.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL1lnam1YVDFHdzRLem8zdG5SdUZs");
            final BelsatroImageData mii2 = new BelsatroImageData();
            mii2.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL1hrMzB1Q3ZTTEtoaFloMDEwWlY3");
            // Same layout as marker1, with different coordinates, radius and terms. The marker
            // object is created before its point list here, which changes nothing because nothing
            // is written until the end.
            final BelsatroMapMarkerData mdx2 = new BelsatroMapMarkerData();
            final RealmList<BelsatroMapPoint> mpl2 = new RealmList<>();
            BelsatroMapPoint mp2 = new BelsatroMapPoint();
            mp2.setLat(60.17230725213438);
            mp2.setLon(24.94475068954761);
            mpl2.add(mp2);
            mdx2.setKey("marker2");
            mdx2.setMapKey(MAP_TEST_KEY);
            mdx2.setArticle(null);
            mdx2.setTitle("Maya Bar & Grill");
            mdx2.setDescription("Vibrant, unfussy eatery with a murals serving hearty, homestyle Latin American dishes & pisco sours.");
            mdx2.setImage(mi2);
            mdx2.setType("point");
            mdx2.setMarkerIcon(mii2);
            mdx2.setNavigation(null);
            mdx2.setRadius(100);
            mdx2.setZoomMin(1);
            mdx2.setZoomMax(20);
            mdx2.setPoints(mpl2);
            // Of these four terms, only RESTAURANT equals a help term exactly.
            mdx2.setSearchTerms(new RealmList<>("RESTAURANT", "KEBAB", "SHUSHI", "ROLLA"));
            BelsatroStyle s13 = new BelsatroStyle();
            s13.setHeight(30);
            s13.setWidth(30);
            s13.setElevation(5);
            BelsatroRectangle rec13 = new BelsatroRectangle();
            rec13.setTop(5);
            s13.setMargin(rec13);
            mdx2.setStyle(s13);
            markers.add(mdx2);

            final BelsatroImageData mi3 = new BelsatroImageData();
            mi3.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzLzlxS3JQa3FwelJocmRvVHFmcWIy");
            final BelsatroImageData mii3 = new BelsatroImageData();
            mii3.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL1hrMzB1Q3ZTTEtoaFloMDEwWlY3");
            final BelsatroMapMarkerData mdx3 = new BelsatroMapMarkerData();
            final RealmList<BelsatroMapPoint> mpl3 = new RealmList<>();
            BelsatroMapPoint mp3 = new BelsatroMapPoint();
            mp3.setLat(60.17199936221019);
            mp3.setLon(24.945387855224524);
            mpl3.add(mp3);
            mdx3.setKey("marker3");
            mdx3.setMapKey(MAP_TEST_KEY);
            mdx3.setArticle(null);
            mdx3.setTitle("Mapbox Oy");
            mdx3.setDescription("Mapbox is an American provider of custom online maps for websites and applications such as Foursquare, Lonely Planet, the Financial Times, The Weather Channel, Instacart, Strava and Snapchat.");
            mdx3.setImage(mi3);
            mdx3.setType("point");
            mdx3.setMarkerIcon(mii3);
            mdx3.setNavigation(null);
            mdx3.setRadius(50);
            mdx3.setZoomMin(1);
            mdx3.setZoomMax(20);
            mdx3.setPoints(mpl3);
            // "office" here is lowercase while the first help term is "OFFICE", so the two strings
            // differ in case.
            mdx3.setSearchTerms(new RealmList<>("office", "IT", "SOFTWARE", "CORPORATE", "WEBSITE"));
            BelsatroStyle s12 = new BelsatroStyle();
            s12.setHeight(30);
            s12.setWidth(30);
            s12.setElevation(5);
            BelsatroRectangle rec12 = new BelsatroRectangle();
            rec12.setTop(5);
            s12.setMargin(rec12);
            mdx3.setStyle(s12);
            markers.add(mdx3);

            final BelsatroImageData mi4 = new BelsatroImageData();
            // Uses the same image key as marker1's picture, and the navigation URL below ends in
            // that same key.
            mi4.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL1pGUmtHM1NVbmdUUkhQcFhIS214");
            final BelsatroImageData mii4 = new BelsatroImageData();
            mii4.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL1hrMzB1Q3ZTTEtoaFloMDEwWlY3");
            final BelsatroMapMarkerData mdx4 = new BelsatroMapMarkerData();
            final RealmList<BelsatroMapPoint> mpl4 = new RealmList<>();
            BelsatroMapPoint mp4 = new BelsatroMapPoint();
            mp4.setLat(60.17161959515411);
            mp4.setLon(24.9454191205874);
            mpl4.add(mp4);
            mdx4.setKey("marker4");
            mdx4.setMapKey(MAP_TEST_KEY);
            mdx4.setArticle(null);
            mdx4.setTitle("Example Apps Inc");
            mdx4.setDescription("Build high quality apps with yourself – no coding experience needed – or have our team create the app for you. Save big bucks in app development costs and go live in just matter of weeks!");
            mdx4.setImage(mi4);
            mdx4.setType("point");
            mdx4.setMarkerIcon(mii4);
            final BelsatroNavigationData neava4 = new BelsatroNavigationData();
            neava4.setInternalUrl("belsatro://image/Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL1pGUmtHM1NVbmdUUkhQcFhIS214");
            mdx4.setNavigation(neava4);
            mdx4.setRadius(20);
            // A narrow zoom range of 15 through 17, inside the map's 10 through 20, unlike the 1
            // through 20 used by every other marker.
            mdx4.setZoomMin(15);
            mdx4.setZoomMax(17);
            mdx4.setPoints(mpl4);
            mdx4.setSearchTerms(new RealmList<>("office", "IT", "SOFTWARE", "CORPORATE"));
            BelsatroStyle s11 = new BelsatroStyle();
            s11.setHeight(30);
            s11.setWidth(30);
            s11.setElevation(5);
            BelsatroRectangle rec11 = new BelsatroRectangle();
            rec11.setTop(5);
            s11.setMargin(rec11);
            mdx4.setStyle(s11);
            markers.add(mdx4);

            final BelsatroImageData mi5 = new BelsatroImageData();
            mi5.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL0xpcHg5TW5jYmhqRnpabUVOYWNE");
            final BelsatroImageData mii5 = new BelsatroImageData();
            mii5.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL1hrMzB1Q3ZTTEtoaFloMDEwWlY3");
            final BelsatroMapMarkerData mdx5 = new BelsatroMapMarkerData();
            final RealmList<BelsatroMapPoint> mpl5 = new RealmList<>();
            BelsatroMapPoint mp5 = new BelsatroMapPoint();
            mp5.setLat(60.18040265360952);
            mp5.setLon(24.950514512143577);
            mpl5.add(mp5);
            mdx5.setKey("marker5");
            mdx5.setMapKey(MAP_TEST_KEY);
            mdx5.setArticle(null);
            mdx5.setTitle("ITalo Medter");
            mdx5.setDescription("Eccentric and unique italian restaurant with good prices and better food");
            mdx5.setImage(mi5);
            mdx5.setMarkerIcon(mii5);
            // The first "circle" marker; it still stores a single point, with radius 20.
            mdx5.setType("circle");
            mdx5.setNavigation(null);
            mdx5.setRadius(20);
            mdx5.setZoomMin(1);
            mdx5.setZoomMax(20);
            mdx5.setPoints(mpl5);
            // The single term "Restaurant" is in mixed case, unlike the upper-case RESTAURANT of
            // markers 1 and 2 and of the second search help.
            mdx5.setSearchTerms(new RealmList<>("Restaurant"));
            BelsatroStyle s10 = new BelsatroStyle();
            s10.setHeight(30);
            s10.setWidth(30);
            s10.setElevation(5);
            BelsatroRectangle rec10 = new BelsatroRectangle();
            rec10.setTop(5);
            s10.setMargin(rec10);
            mdx5.setStyle(s10);
            markers.add(mdx5);


            // A circle marker with the same settings as marker5 apart from its place, image and
            // text.
            final BelsatroImageData mi6 = new BelsatroImageData();
            mi6.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL0dCSlNCdFl6eUh4UlFydE9OcXZm");
            final BelsatroImageData mii6 = new BelsatroImageData();
            mii6.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL1hrMzB1Q3ZTTEtoaFloMDEwWlY3");
            final BelsatroMapMarkerData mdx6 = new BelsatroMapMarkerData();
            final RealmList<BelsatroMapPoint> mpl6 = new RealmList<>();
            BelsatroMapPoint mp6 = new BelsatroMapPoint();
            mp6.setLat(60.18325682744544);
            mp6.setLon(24.94712419990107);
            mpl6.add(mp6);
            mdx6.setKey("marker6");
            mdx6.setMapKey(MAP_TEST_KEY);
            mdx6.setArticle(null);
            mdx6.setTitle("Ravintola Kamppi 3");
            mdx6.setDescription("Tucked away in a little street in Kallio/Hakaniemi,  K3 has some tasty and surprising dishes--an excellent place for lunch! Fast, friendly service and food to match. I grew up in Hawaii, so definitely had to try the Hawaii Poke Bowl!");
            mdx6.setImage(mi6);
            mdx6.setType("circle");
            mdx6.setMarkerIcon(mii6);
            mdx6.setNavigation(null);
            mdx6.setRadius(20);
            mdx6.setZoomMin(1);
            mdx6.setZoomMax(20);
            mdx6.setPoints(mpl6);
            mdx6.setSearchTerms(new RealmList<>("Restaurant"));
            BelsatroStyle s9 = new BelsatroStyle();
            s9.setHeight(30);
            s9.setWidth(30);
            s9.setElevation(5);
            BelsatroRectangle rec9 = new BelsatroRectangle();
            rec9.setTop(5);
            s9.setMargin(rec9);
            mdx6.setStyle(s9);
            markers.add(mdx6);


            // Another circle, with the single term "Office", a third spelling next to "office" and
            // "OFFICE".
            final BelsatroImageData mi7 = new BelsatroImageData();
            mi7.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL3hFSWx0WkpXdFkxNjRYWmlMYUdk");
            final BelsatroImageData mii7 = new BelsatroImageData();
            mii7.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL1hrMzB1Q3ZTTEtoaFloMDEwWlY3");
            final BelsatroMapMarkerData mdx7 = new BelsatroMapMarkerData();
            final RealmList<BelsatroMapPoint> mpl7 = new RealmList<>();
            BelsatroMapPoint mp7 = new BelsatroMapPoint();
            mp7.setLat(60.169457039291515);
            mp7.setLon(24.93286536811336);
            mpl7.add(mp7);
            mdx7.setKey("marker7");
            mdx7.setMapKey(MAP_TEST_KEY);
            mdx7.setArticle(null);
            mdx7.setTitle("1Office Finland Oy");
            mdx7.setDescription("This company has stayed on top of providing support. They work through any issues with clients in a polite and professional manner.");
            mdx7.setImage(mi7);
            mdx7.setType("circle");
            mdx7.setMarkerIcon(mii7);
            mdx7.setNavigation(null);
            mdx7.setRadius(20);
            mdx7.setZoomMin(1);
            mdx7.setZoomMax(20);
            mdx7.setPoints(mpl7);
            mdx7.setSearchTerms(new RealmList<>("Office"));
            BelsatroStyle s8 = new BelsatroStyle();
            s8.setHeight(30);
            s8.setWidth(30);
            s8.setElevation(5);
            BelsatroRectangle rec8 = new BelsatroRectangle();
            rec8.setTop(5);
            s8.setMargin(rec8);
            mdx7.setStyle(s8);
            markers.add(mdx7);

            // Hietaranta Beach
            final BelsatroImageData mi8 = new BelsatroImageData();
            // A point marker whose "Beach" term equals the third help term exactly, as do marker9
            // and the bird-watching circle at the end.
            mi8.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzLzFLQnBvWGVFbXRnZnF3RzJVcmdx");
            final BelsatroImageData mii8 = new BelsatroImageData();
            mii8.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL1hrMzB1Q3ZTTEtoaFloMDEwWlY3");
            final BelsatroMapMarkerData mdx8 = new BelsatroMapMarkerData();
            final RealmList<BelsatroMapPoint> mpl8 = new RealmList<>();
            BelsatroMapPoint mp8 = new BelsatroMapPoint();
            mp8.setLat(60.17434391252396);
            mp8.setLon(24.906139036353224);
            mpl8.add(mp8);
            mdx8.setKey("marker8");
            mdx8.setMapKey(MAP_TEST_KEY);
            mdx8.setArticle(null);
            mdx8.setTitle("Hietaranta Beach");
            mdx8.setDescription("Hietaranta Beach is a wonderful spot for a relaxing day by the water. The sandy shore is clean and well-maintained, perfect for sunbathing or a game of beach volleyball. The surrounding trees provide nice shaded areas for a picnic. The facilities, including restrooms and a nearby café, are convenient and well-kept. It's a great place for families, groups of friends, or anyone looking to enjoy a beautiful day outdoors");
            mdx8.setImage(mi8);
            mdx8.setType("point");
            mdx8.setMarkerIcon(mii8);
            mdx8.setNavigation(null);
            mdx8.setRadius(20);
            mdx8.setZoomMin(1);
            mdx8.setZoomMax(20);
            mdx8.setPoints(mpl8);
            mdx8.setSearchTerms(new RealmList<>("Beach"));
            BelsatroStyle s7 = new BelsatroStyle();
            s7.setHeight(30);
            s7.setWidth(30);
            s7.setElevation(5);
            BelsatroRectangle rec7 = new BelsatroRectangle();
            rec7.setTop(5);
            s7.setMargin(rec7);
            mdx8.setStyle(s7);
            markers.add(mdx8);

            // Mustikkamaa Beach
            final BelsatroImageData mi9 = new BelsatroImageData();
            // A circle marker lying further east than the others, at longitude 24.993.
            mi9.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL0k0WTZMNjJBUjJMbllNUzNLbkdi");
            final BelsatroImageData mii9 = new BelsatroImageData();
            mii9.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL1hrMzB1Q3ZTTEtoaFloMDEwWlY3");
            final BelsatroMapMarkerData mdx9 = new BelsatroMapMarkerData();
            final RealmList<BelsatroMapPoint> mpl9 = new RealmList<>();
            BelsatroMapPoint mp9 = new BelsatroMapPoint();
            mp9.setLat(60.1792478209568);
            mp9.setLon(24.992884681451823);
            mpl9.add(mp9);
            mdx9.setKey("marker9");
            mdx9.setMapKey(MAP_TEST_KEY);
            mdx9.setArticle(null);
            mdx9.setTitle("Mustikkamaa Beach");
            mdx9.setDescription("This was a nice place to access to spend time and access the sun, beach, and do fun activities. The exact location of the beach was further inside, probably a map at the beginning should have");
            mdx9.setImage(mi9);
            mdx9.setType("circle");
            mdx9.setMarkerIcon(mii9);
            mdx9.setNavigation(null);
            mdx9.setRadius(20);
            mdx9.setZoomMin(1);
            mdx9.setZoomMax(20);
            mdx9.setPoints(mpl9);
            mdx9.setSearchTerms(new RealmList<>("Beach"));
            BelsatroStyle s6 = new BelsatroStyle();
            s6.setHeight(30);
            s6.setWidth(30);
            s6.setElevation(5);
            BelsatroRectangle rec6 = new BelsatroRectangle();
            rec6.setTop(5);
            s6.setMargin(rec6);
            mdx9.setStyle(s6);
            markers.add(mdx9);


            // Polyline - Finnish Museum of Natural History
            final BelsatroImageData mi10 = new BelsatroImageData();
            // The first multi-point marker; its type is "polyline" and it gets four points.
            mi10.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL3VLUkN5SXJma3NTdWc0blV0WTI5");
            final BelsatroImageData mii10 = new BelsatroImageData();
            mii10.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL1hrMzB1Q3ZTTEtoaFloMDEwWlY3");
            final BelsatroMapMarkerData mdx10 = new BelsatroMapMarkerData();
            final RealmList<BelsatroMapPoint> mpl10 = new RealmList<>();
            // setLat and setLon return the point itself, so each point is built and added in one
            // expression, and the points stay in the order they are added.
            mpl10.add((new BelsatroMapPoint()).setLat(60.17140564286341).setLon(24.931690510196685));
            mpl10.add((new BelsatroMapPoint()).setLat(60.17211361005708).setLon(24.930650097206502));
            mpl10.add((new BelsatroMapPoint()).setLat(60.171190848420466).setLon(24.931539603286797));
            mpl10.add((new BelsatroMapPoint()).setLat(60.171269238000626).setLon(24.93187904001931));
            mdx10.setKey("marker10");
            mdx10.setMapKey(MAP_TEST_KEY);
            mdx10.setArticle(null);
            mdx10.setTitle("Finnish Museum of Natural History");
            mdx10.setDescription("Botanical/zoological/geological/paleontological specimens from round the world, including minerals.");
            mdx10.setImage(mi10);
            mdx10.setType("polyline");
            mdx10.setMarkerIcon(mii10);
            mdx10.setNavigation(null);
            mdx10.setRadius(20);
            mdx10.setZoomMin(1);
            mdx10.setZoomMax(20);
            mdx10.setPoints(mpl10);
            mdx10.setSearchTerms(new RealmList<>("Museum"));
            BelsatroStyle s5 = new BelsatroStyle();
            s5.setHeight(30);
            // Width is 5 instead of 30 in both the polyline and polygon styles, while height stays
            // 30.
            s5.setWidth(5);
            s5.setElevation(5);
            BelsatroRectangle rec5 = new BelsatroRectangle();
            rec5.setTop(5);
            s5.setMargin(rec5);
            mdx10.setStyle(s5);
            markers.add(mdx10);


            // Polygon - Helsinki Central Library Oodi
            final BelsatroImageData mi11 = new BelsatroImageData();
            // A polygon marker with four corner points, built the same chained way as the
            // polyline.
            mi11.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzLzV4VUZjWDM5bW5kOHBBSm5mVzBV");
            final BelsatroImageData mii11= new BelsatroImageData();
            mii11.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL1hrMzB1Q3ZTTEtoaFloMDEwWlY3");
            final BelsatroMapMarkerData mdx11 = new BelsatroMapMarkerData();
            final RealmList<BelsatroMapPoint> mpl11 = new RealmList<>();
            mpl11.add((new BelsatroMapPoint()).setLat(60.17449498382737).setLon(24.937627280816187));
            mpl11.add((new BelsatroMapPoint()).setLat(60.174489831206046).setLon(24.938300676821054));
            mpl11.add((new BelsatroMapPoint()).setLat(60.17308828819283).setLon(24.938419816114227));
            mpl11.add((new BelsatroMapPoint()).setLat(60.1730985938744).setLon(24.93778267989423));
            // The key strings are not in variable order here: mdx11 gets "marker12" and mdx12 gets
            // "marker11".
            mdx11.setKey("marker12");
            mdx11.setMapKey(MAP_TEST_KEY);
            mdx11.setArticle(null);
            mdx11.setTitle("Helsinki Central Library Oodi");
            mdx11.setDescription("Striking, ultra-modern library with 3 floors of books & a cafe, plus 3D printers & sewing stations.");
            mdx11.setImage(mi11);
            mdx11.setType("polygon");
            mdx11.setMarkerIcon(mii11);
            mdx11.setNavigation(null);
            mdx11.setRadius(20);
            mdx11.setZoomMin(1);
            mdx11.setZoomMax(20);
            mdx11.setPoints(mpl11);
            // Tagged "Museum" like the polyline above; no marker in this method carries the
            // "Library" help term.
            mdx11.setSearchTerms(new RealmList<>("Museum"));
            BelsatroStyle s4 = new BelsatroStyle();
            s4.setHeight(30);
            s4.setWidth(5);
            s4.setElevation(5);
            BelsatroRectangle rec4 = new BelsatroRectangle();
            rec4.setTop(5);
            s4.setMargin(rec4);
            mdx11.setStyle(s4);
            markers.add(mdx11);

            // The last marker, a circle far to the west at longitude 24.845, tagged "Beach".
            final BelsatroImageData mi12 = new BelsatroImageData();
            mi12.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL2kwVWw0UElxUFNBUlJNUGZ2YmFX");
            final BelsatroImageData mii12 = new BelsatroImageData();
            mii12.setKey("Y2hvaWNlbHktdGVzdC11c2EvaW1hZ2VzL1hrMzB1Q3ZTTEtoaFloMDEwWlY3");
            final BelsatroMapMarkerData mdx12 = new BelsatroMapMarkerData();
            final RealmList<BelsatroMapPoint> mpl12 = new RealmList<>();
            BelsatroMapPoint mp12 = new BelsatroMapPoint();
            mp12.setLat(60.210242473141975);
            mp12.setLon(24.84527618117006);
            mpl12.add(mp12);
            mdx12.setKey("marker11");
            mdx12.setMapKey(MAP_TEST_KEY);
            mdx12.setArticle(null);
            mdx12.setTitle("Iso Huopalahti Bird Watching Area");
            mdx12.setDescription("Nice shoreline with view to the bay. You can often see birds around here. Also a place where, the stream Monikonpuro meets the sea.");
            mdx12.setImage(mi12);
            mdx12.setType("circle");
            mdx12.setMarkerIcon(mii12);
            mdx12.setNavigation(null);
            mdx12.setRadius(20);
            mdx12.setZoomMin(1);
            mdx12.setZoomMax(20);
            mdx12.setPoints(mpl12);
            mdx12.setSearchTerms(new RealmList<>("Beach"));
            BelsatroStyle s3 = new BelsatroStyle();
            s3.setHeight(30);
            s3.setWidth(30);
            s3.setElevation(5);
            BelsatroRectangle rec3 = new BelsatroRectangle();
            rec3.setTop(5);
            s3.setMargin(rec3);
            mdx12.setStyle(s3);
            markers.add(mdx12);

            // Writes the twelve markers, with their images, styles and point lists, in one
            // copyToRealmOrUpdate call that inserts new records or updates existing ones by
            // primary key, inside the same transaction as the map write above.
            realm.copyToRealmOrUpdate(markers);
        }
    }
}

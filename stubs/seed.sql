-- Stands in for the operator's data: one account, the settings rows the app reads, two server
-- phrases. Loaded after schema.sql (by db.sh on a fresh data dir and by StubServer.reset()).

-- The account: user_seq 1, phone 01055551234, 1000 free and 5000 paid points, the prices of
-- AppSettings2's defaults (web SMS/LMS/MMS 20/40/100, phone SMS/MMS 5/10), no plan (use_limit '').
INSERT INTO sms_user (user_seq, phone, point, pay_point, day_limit, web_day_limit, use_limit, auth_flag,
    web_sms_points, web_lms_points, web_mms_points, app_sms_points, app_mms_points, vers, login_dt, login_cnt)
  VALUES (1, '01055551234', 1000, 5000, 480, 5000, '', 0, 20, 40, 100, 5, 10, '1.0', NOW(), 1);

-- ChargeActivity: four plan prices (won) and the points each buys.
INSERT INTO sms_global (key1, value1) VALUES
  ('price_buy', '33000,88000,165000,297000'),
  ('points_buy', '1000,3000,6000,12000');

INSERT INTO phrase (category, title, content, user_seq, showYn) VALUES
  ('감사', '감사 인사', '늘 함께해 주셔서 감사합니다.', 0, 'Y'),
  ('일반', '안내', '좋은 하루 보내세요.', 0, 'Y');

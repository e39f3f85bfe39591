-- Stands in for the operator's database schema: every table and column the app's SQL names
-- (AppInfo.getSuffixIndex() is 0, so the tables carry no getPhoneSuffix() suffix).
-- Date keys the app compares as strings (strcmp, like, plain compare) are compact digit strings:
--   web_send.send_date  'yyyyMMddHHmm' (Utils.getNowTimestampKey(), or the reserved time)
--   SDK_*.SEND_DATE     'yyyyMMddHHmmss' or 'yyyyMMddHHmm' (when the gateway may send; empty = now)
--   sms_user.use_limit  'yyyyMMdd' or ''
-- Dates the app formats with date_format/FORMAT or compares as dates are DATETIME.
-- Reloaded by StubServer.reset(): each table is dropped and created anew.
-- Also stands in for the operator's billing backend (the app only writes pay_info and reloads sms_user):
-- pay_info's triggers apply a row written with apply_stat 1 to its account (user_seq). An amount that is
-- plan i of sms_global's price_buy (ChargeActivity's monthly1/3/6/12, i = 1..4) extends use_limit (from
-- today, or from use_limit if later) by 1/3/6/12 months and adds points_buy's i-th number to pay_point;
-- any other amount adds itself to pay_point. A paid row turned to apply_stat 9 takes back what it added.

DROP TABLE IF EXISTS sms_user;
CREATE TABLE sms_user (
  user_seq        INT AUTO_INCREMENT PRIMARY KEY,
  phone           VARCHAR(20)  NOT NULL DEFAULT '',
  point           INT          NOT NULL DEFAULT 0,     -- free points
  pay_point       INT          NOT NULL DEFAULT 0,     -- paid points
  day_limit       INT          NOT NULL DEFAULT 480,   -- phone sends a day
  web_day_limit   INT          NOT NULL DEFAULT 5000,  -- web sends a day
  use_limit       VARCHAR(20)  NOT NULL DEFAULT '',    -- 'yyyyMMdd' the plan runs until
  auth_flag       INT          NOT NULL DEFAULT 0,     -- 1 identity checked, 2 failed, 3 no name, 4 other phone (AuthActivity)
  web_sms_points  INT          NOT NULL DEFAULT 20,
  web_lms_points  INT          NOT NULL DEFAULT 40,
  web_mms_points  INT          NOT NULL DEFAULT 100,
  app_sms_points  INT          NOT NULL DEFAULT 5,
  app_mms_points  INT          NOT NULL DEFAULT 10,
  send_delay_20   INT          NOT NULL DEFAULT 0,
  memo            VARCHAR(255) NOT NULL DEFAULT '',
  manage_flag     INT          NOT NULL DEFAULT 0,
  callback2       VARCHAR(20)  NOT NULL DEFAULT '',
  callback3       VARCHAR(20)  NOT NULL DEFAULT '',
  phone_080       VARCHAR(20)  NOT NULL DEFAULT '',
  phone_080_use   INT          NOT NULL DEFAULT 0,
  vers            VARCHAR(20)  NOT NULL DEFAULT '',
  reg_dt          DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
  login_dt        DATETIME     NULL,
  login_cnt       INT          NOT NULL DEFAULT 0,
  leave_flag      INT          NOT NULL DEFAULT 0,
  impuid          VARCHAR(50)  NULL,
  name            VARCHAR(50)  NULL,
  gender          VARCHAR(10)  NULL,
  birthday        VARCHAR(20)  NULL,
  phone_auth      VARCHAR(50)  NULL,
  carrier         VARCHAR(20)  NULL,
  auth_dt         DATETIME     NULL,
  KEY (phone)
) DEFAULT CHARSET=utf8mb4;

-- Settings rows: key1 'price_buy' / 'points_buy' hold four comma-separated numbers (ChargeActivity).
DROP TABLE IF EXISTS sms_global;
CREATE TABLE sms_global (
  key1            VARCHAR(50)  NOT NULL PRIMARY KEY,
  value1          TEXT         NULL
) DEFAULT CHARSET=utf8mb4;

-- Server phrases: category is one of SmsState.categoryNames; showYn 'Y' shows it to everyone.
DROP TABLE IF EXISTS phrase;
CREATE TABLE phrase (
  seq             INT AUTO_INCREMENT PRIMARY KEY,
  category        VARCHAR(50)  NOT NULL DEFAULT '',
  title           VARCHAR(200) NOT NULL DEFAULT '',
  content         TEXT         NULL,
  user_seq        INT          NOT NULL DEFAULT 0,
  showYn          CHAR(1)      NOT NULL DEFAULT 'N',
  reg_dt          DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET=utf8mb4;

-- One send of the app. type 0/1/2 web SMS/LMS/MMS, 3/4/5 phone SMS/LMS/MMS;
-- SCHEDULE_TYPE 0 now, 1 reserved, 2 cancelled; message_id '<user_seq>_<start time>'.
-- success_cnt / fail_cnt are kept by the gateway from web_send_detail.
DROP TABLE IF EXISTS web_send;
CREATE TABLE web_send (
  web_send_seq    INT AUTO_INCREMENT PRIMARY KEY,
  message_id      VARCHAR(50)  NOT NULL DEFAULT '',
  user_seq        INT          NOT NULL DEFAULT 0,
  SCHEDULE_TYPE   INT          NOT NULL DEFAULT 0,
  phone           VARCHAR(20)  NOT NULL DEFAULT '',
  send_dt         DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
  send_date       VARCHAR(20)  NOT NULL DEFAULT '',
  send_cnt        INT          NOT NULL DEFAULT 0,
  success_cnt     INT          NOT NULL DEFAULT 0,
  fail_cnt        INT          NOT NULL DEFAULT 0,
  type            INT          NOT NULL DEFAULT 0,
  subject         VARCHAR(200) NOT NULL DEFAULT '',
  message         TEXT         NULL,
  ppoint          INT          NOT NULL DEFAULT 0,
  ppoint_used     INT          NOT NULL DEFAULT 0,
  KEY (message_id),
  KEY (user_seq)
) DEFAULT CHARSET=utf8mb4;

-- One recipient of a web send: succ_flag / fail_flag 1 once delivered / failed (the gateway writes
-- or inserts the row), fail_code 0 or the gateway's RESULT_CODE.
DROP TABLE IF EXISTS web_send_detail;
CREATE TABLE web_send_detail (
  detail_seq      INT AUTO_INCREMENT PRIMARY KEY,
  message_id      VARCHAR(50)  NOT NULL DEFAULT '',
  dest_phone      VARCHAR(20)  NOT NULL DEFAULT '',
  dest_name       VARCHAR(100) NOT NULL DEFAULT '',
  succ_flag       INT          NOT NULL DEFAULT 0,
  fail_flag       INT          NOT NULL DEFAULT 0,
  fail_code       INT          NOT NULL DEFAULT 0,
  KEY (message_id),
  KEY (dest_phone)
) DEFAULT CHARSET=utf8mb4;

-- One payment: merchant_uid 'nhb<app code>_...'; apply_stat 1 paid, 0 not paid, 9 cancelled.
DROP TABLE IF EXISTS pay_info;
CREATE TABLE pay_info (
  pay_seq         INT AUTO_INCREMENT PRIMARY KEY,
  merchant_uid    VARCHAR(60)  NOT NULL DEFAULT '',
  user_seq        INT          NOT NULL DEFAULT 0,
  tran_no         VARCHAR(100) NOT NULL DEFAULT '',
  pay_method      VARCHAR(20)  NOT NULL DEFAULT '',
  paid_amount     INT          NOT NULL DEFAULT 0,
  apply_stat      INT          NOT NULL DEFAULT 0,
  apply_num       VARCHAR(50)  NOT NULL DEFAULT '',
  rsp_message     VARCHAR(255) NOT NULL DEFAULT '',
  req_dt          DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
  apply_dt        DATETIME     NULL,
  KEY (merchant_uid)
) DEFAULT CHARSET=utf8mb4;

-- The billing backend's part (the top of this file says what it does).
CREATE TRIGGER pay_info_paid AFTER INSERT ON pay_info FOR EACH ROW
  UPDATE sms_user u
    LEFT JOIN sms_global b ON b.key1 = 'price_buy' AND FIND_IN_SET(NEW.paid_amount, b.value1) BETWEEN 1 AND 4
    LEFT JOIN sms_global p ON p.key1 = 'points_buy'
  SET u.use_limit = IF(b.key1 IS NULL, u.use_limit, DATE_FORMAT(GREATEST(CURDATE(),
        COALESCE(STR_TO_DATE(NULLIF(u.use_limit, ''), '%Y%m%d'), CURDATE()))
        + INTERVAL ELT(FIND_IN_SET(NEW.paid_amount, b.value1), 1, 3, 6, 12) MONTH, '%Y%m%d')),
    u.pay_point = u.pay_point + IF(b.key1 IS NULL, NEW.paid_amount,
        SUBSTRING_INDEX(SUBSTRING_INDEX(p.value1, ',', FIND_IN_SET(NEW.paid_amount, b.value1)), ',', -1))
  WHERE u.user_seq = NEW.user_seq AND NEW.apply_stat = 1;

CREATE TRIGGER pay_info_cancelled AFTER UPDATE ON pay_info FOR EACH ROW
  UPDATE sms_user u
    LEFT JOIN sms_global b ON b.key1 = 'price_buy' AND FIND_IN_SET(NEW.paid_amount, b.value1) BETWEEN 1 AND 4
    LEFT JOIN sms_global p ON p.key1 = 'points_buy'
  SET u.use_limit = IF(b.key1 IS NULL, u.use_limit, DATE_FORMAT(STR_TO_DATE(u.use_limit, '%Y%m%d')
        - INTERVAL ELT(FIND_IN_SET(NEW.paid_amount, b.value1), 1, 3, 6, 12) MONTH, '%Y%m%d')),
    u.pay_point = u.pay_point - IF(b.key1 IS NULL, NEW.paid_amount,
        SUBSTRING_INDEX(SUBSTRING_INDEX(p.value1, ',', FIND_IN_SET(NEW.paid_amount, b.value1)), ',', -1))
  WHERE u.user_seq = NEW.user_seq AND OLD.apply_stat = 1 AND NEW.apply_stat = 9;

-- The SMS gateway's queue (the app writes it, the gateway stand-in in StubServer takes due rows).
-- One row per recipient or per batch: DEST_INFO is 'name^phone' entries joined by '|' (DEST_COUNT
-- of them; the name may be empty). RESERVED1 is the message id of web_send ('<user_seq>_<time>').
-- SCHEDULE_TYPE 0 now, 1 reserved (SEND_DATE the reserved time).
DROP TABLE IF EXISTS SDK_SMS_SEND;
CREATE TABLE SDK_SMS_SEND (
  MSG_ID          INT AUTO_INCREMENT PRIMARY KEY,
  USER_ID         VARCHAR(30)  NOT NULL DEFAULT '',
  SCHEDULE_TYPE   INT          NOT NULL DEFAULT 0,
  SUBJECT         VARCHAR(200) NOT NULL DEFAULT '',
  SMS_MSG         TEXT         NULL,
  CALLBACK        VARCHAR(20)  NOT NULL DEFAULT '',
  NOW_DATE        VARCHAR(20)  NOT NULL DEFAULT '',
  SEND_DATE       VARCHAR(20)  NOT NULL DEFAULT '',
  DEST_COUNT      INT          NOT NULL DEFAULT 1,
  DEST_INFO       TEXT         NULL,
  RESERVED1       VARCHAR(50)  NOT NULL DEFAULT '',
  RESERVED2       VARCHAR(50)  NOT NULL DEFAULT '0',
  RESERVED3       VARCHAR(50)  NOT NULL DEFAULT '',
  RESERVED4       VARCHAR(50)  NOT NULL DEFAULT '',
  RESERVED5       VARCHAR(50)  NOT NULL DEFAULT '',
  KEY (RESERVED1)
) DEFAULT CHARSET=utf8mb4;

-- LMS and MMS: CONTENT_COUNT attached files (0 for LMS), CONTENT_DATA their uploaded names
-- (upload_sms_attach.jsp) joined by '|'.
DROP TABLE IF EXISTS SDK_MMS_SEND;
CREATE TABLE SDK_MMS_SEND (
  MSG_ID          INT AUTO_INCREMENT PRIMARY KEY,
  USER_ID         VARCHAR(30)  NOT NULL DEFAULT '',
  SCHEDULE_TYPE   INT          NOT NULL DEFAULT 0,
  SUBJECT         VARCHAR(200) NOT NULL DEFAULT '',
  MMS_MSG         TEXT         NULL,
  CALLBACK        VARCHAR(20)  NOT NULL DEFAULT '',
  NOW_DATE        VARCHAR(20)  NOT NULL DEFAULT '',
  SEND_DATE       VARCHAR(20)  NOT NULL DEFAULT '',
  DEST_COUNT      INT          NOT NULL DEFAULT 1,
  DEST_INFO       TEXT         NULL,
  CONTENT_COUNT   INT          NOT NULL DEFAULT 0,
  CONTENT_DATA    TEXT         NULL,
  RESERVED1       VARCHAR(50)  NOT NULL DEFAULT '',
  RESERVED2       VARCHAR(50)  NOT NULL DEFAULT '0',
  RESERVED3       VARCHAR(50)  NOT NULL DEFAULT '',
  RESERVED4       VARCHAR(50)  NOT NULL DEFAULT '',
  RESERVED5       VARCHAR(50)  NOT NULL DEFAULT '',
  KEY (RESERVED1)
) DEFAULT CHARSET=utf8mb4;

-- The gateway's results: one row per recipient, copied from the send row, DEST_COUNT 1,
-- DEST_INFO '^<phone>' (PhoneState reads the phone from the second character on),
-- SUCC_COUNT 1 / FAIL_COUNT 1, RESULT_CODE '0' delivered or '1' not a mobile number,
-- RESERVED2 '0' until the admin screen marks a failure as seen ('1').
DROP TABLE IF EXISTS SDK_SMS_REPORT;
CREATE TABLE SDK_SMS_REPORT (
  REPORT_SEQ      INT AUTO_INCREMENT PRIMARY KEY,
  MSG_ID          INT          NOT NULL DEFAULT 0,
  USER_ID         VARCHAR(30)  NOT NULL DEFAULT '',
  SCHEDULE_TYPE   INT          NOT NULL DEFAULT 0,
  SUBJECT         VARCHAR(200) NOT NULL DEFAULT '',
  SMS_MSG         TEXT         NULL,
  CALLBACK        VARCHAR(20)  NOT NULL DEFAULT '',
  NOW_DATE        VARCHAR(20)  NOT NULL DEFAULT '',
  SEND_DATE       VARCHAR(20)  NOT NULL DEFAULT '',
  DEST_COUNT      INT          NOT NULL DEFAULT 1,
  DEST_INFO       TEXT         NULL,
  RESERVED1       VARCHAR(50)  NOT NULL DEFAULT '',
  RESERVED2       VARCHAR(50)  NOT NULL DEFAULT '0',
  RESERVED3       VARCHAR(50)  NOT NULL DEFAULT '',
  RESERVED4       VARCHAR(50)  NOT NULL DEFAULT '',
  RESERVED5       VARCHAR(50)  NOT NULL DEFAULT '',
  SUCC_COUNT      INT          NOT NULL DEFAULT 0,
  FAIL_COUNT      INT          NOT NULL DEFAULT 0,
  RESULT_CODE     VARCHAR(10)  NOT NULL DEFAULT '',
  REPORT_DATE     VARCHAR(20)  NOT NULL DEFAULT '',
  KEY (RESERVED1)
) DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS SDK_MMS_REPORT;
CREATE TABLE SDK_MMS_REPORT (
  REPORT_SEQ      INT AUTO_INCREMENT PRIMARY KEY,
  MSG_ID          INT          NOT NULL DEFAULT 0,
  USER_ID         VARCHAR(30)  NOT NULL DEFAULT '',
  SCHEDULE_TYPE   INT          NOT NULL DEFAULT 0,
  SUBJECT         VARCHAR(200) NOT NULL DEFAULT '',
  MMS_MSG         TEXT         NULL,
  CALLBACK        VARCHAR(20)  NOT NULL DEFAULT '',
  NOW_DATE        VARCHAR(20)  NOT NULL DEFAULT '',
  SEND_DATE       VARCHAR(20)  NOT NULL DEFAULT '',
  DEST_COUNT      INT          NOT NULL DEFAULT 1,
  DEST_INFO       TEXT         NULL,
  CONTENT_COUNT   INT          NOT NULL DEFAULT 0,
  CONTENT_DATA    TEXT         NULL,
  RESERVED1       VARCHAR(50)  NOT NULL DEFAULT '',
  RESERVED2       VARCHAR(50)  NOT NULL DEFAULT '0',
  RESERVED3       VARCHAR(50)  NOT NULL DEFAULT '',
  RESERVED4       VARCHAR(50)  NOT NULL DEFAULT '',
  RESERVED5       VARCHAR(50)  NOT NULL DEFAULT '',
  SUCC_COUNT      INT          NOT NULL DEFAULT 0,
  FAIL_COUNT      INT          NOT NULL DEFAULT 0,
  RESULT_CODE     VARCHAR(10)  NOT NULL DEFAULT '',
  REPORT_DATE     VARCHAR(20)  NOT NULL DEFAULT '',
  KEY (RESERVED1)
) DEFAULT CHARSET=utf8mb4;

-- Address-book groups registered on the server (BaseActivity.saveToServer, SqlTask.deleteSmsGroup):
-- group_key is the group's raw key, file_name the group file uploaded through upload_sms_attach.jsp.
DROP TABLE IF EXISTS sms_group;
CREATE TABLE sms_group (
  group_key       VARCHAR(100) NOT NULL PRIMARY KEY,
  user_seq        INT          NOT NULL DEFAULT 0,
  group_name      VARCHAR(200) NOT NULL DEFAULT '',
  phone_cnt       INT          NOT NULL DEFAULT 0,
  file_name       VARCHAR(255) NOT NULL DEFAULT '',
  reg_dt          DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET=utf8mb4;

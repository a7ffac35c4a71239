-- Current schema of the portal database (MariaDB/MySQL), the shape the migrations of
-- org.cyberix.portal.management.database leave behind. It is applied to an empty database,
-- after which PortalDatabaseMigrator stamps the latest version.

CREATE TABLE portals (
  id    INT AUTO_INCREMENT NOT NULL PRIMARY KEY,
  name  VARCHAR(255)       NOT NULL,
  scope VARCHAR(255)       NOT NULL,
  UNIQUE (name),
  INDEX portals_by_scope (scope)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE property_groups (
  id          INT AUTO_INCREMENT NOT NULL PRIMARY KEY,
  portal_id   INT,
  module_name VARCHAR(30)        NOT NULL,
  FOREIGN KEY (portal_id) REFERENCES portals (id) ON DELETE CASCADE,
  UNIQUE (portal_id, module_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE properties (
  group_id INT          NOT NULL,
  name     VARCHAR(128) NOT NULL,
  value    BLOB         NOT NULL,
  updated  TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (group_id, name),
  FOREIGN KEY (group_id) REFERENCES property_groups (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE messages (
  portal_id INT           NOT NULL,
  lang      VARCHAR(5)    NOT NULL,
  name      VARCHAR(255)  NOT NULL,
  text      VARCHAR(2048) NOT NULL,
  PRIMARY KEY (portal_id, lang, name),
  FOREIGN KEY (portal_id) REFERENCES portals (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE tariff_links (
  id           INT AUTO_INCREMENT NOT NULL PRIMARY KEY,
  portal_id    INT                NOT NULL,
  code         VARCHAR(255)       NOT NULL,
  display_name VARCHAR(255)       NOT NULL,
  priority     INT                NOT NULL DEFAULT 0,
  predicate    VARCHAR(100)       DEFAULT NULL,
  UNIQUE (portal_id, code),
  FOREIGN KEY (portal_id) REFERENCES portals (id) ON DELETE CASCADE,
  INDEX tariff_links_by_code (code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE schedules (
  id        INT AUTO_INCREMENT NOT NULL PRIMARY KEY,
  portal_id INT                NOT NULL,
  name      VARCHAR(255)       NOT NULL,
  spans     TEXT               NOT NULL,
  FOREIGN KEY (portal_id) REFERENCES portals (id) ON DELETE CASCADE,
  UNIQUE (portal_id, name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE portal_resources (
  id          INT AUTO_INCREMENT NOT NULL PRIMARY KEY,
  portal_id   INT                NOT NULL,
  link_name   VARCHAR(64)        NOT NULL,
  lang        VARCHAR(5)         NOT NULL,
  schedule_id INT                NULL,
  mime_type   VARCHAR(255)       NOT NULL,
  content     MEDIUMBLOB         NOT NULL,
  updated     TIMESTAMP          NOT NULL DEFAULT CURRENT_TIMESTAMP,
  FOREIGN KEY (portal_id) REFERENCES portals (id) ON DELETE CASCADE,
  FOREIGN KEY (schedule_id) REFERENCES schedules (id) ON DELETE CASCADE,
  INDEX portal_resource_by_key (portal_id, link_name, lang)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- metadata and params keep the 3-byte utf8 of the migrated tables: 16384 characters of utf8mb4
-- would exceed the row size limit.
CREATE TABLE resources (
  id          INT AUTO_INCREMENT NOT NULL PRIMARY KEY,
  scope       VARCHAR(255)       NOT NULL,
  file_name   VARCHAR(255)       NOT NULL,
  description VARCHAR(255)       NOT NULL DEFAULT '',
  mime_type   VARCHAR(255)       NOT NULL,
  size        BIGINT             NOT NULL,
  chunk_size  INT                NOT NULL,
  metadata    VARCHAR(16384)     CHARACTER SET utf8mb3 NOT NULL DEFAULT '{}',
  created     TIMESTAMP          NOT NULL DEFAULT CURRENT_TIMESTAMP,
  preview     MEDIUMBLOB,
  INDEX resources_by_scope (scope)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE resource_chunks (
  resource_id  INT        NOT NULL,
  start_offset INT        NOT NULL,
  data         MEDIUMBLOB NOT NULL,
  PRIMARY KEY (resource_id, start_offset),
  FOREIGN KEY (resource_id) REFERENCES resources (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE resource_links (
  id          INT AUTO_INCREMENT NOT NULL PRIMARY KEY,
  resource_id INT                NOT NULL,
  portal_id   INT                NOT NULL,
  name        VARCHAR(64)        NOT NULL,
  lang        VARCHAR(5)         NOT NULL,
  schedule_id INT,
  params      VARCHAR(16384)     CHARACTER SET utf8mb3 NOT NULL DEFAULT '{}',
  updated     TIMESTAMP          NOT NULL DEFAULT CURRENT_TIMESTAMP,
  FOREIGN KEY (portal_id) REFERENCES portals (id) ON DELETE CASCADE,
  FOREIGN KEY (resource_id) REFERENCES resources (id) ON DELETE CASCADE,
  FOREIGN KEY (schedule_id) REFERENCES schedules (id) ON DELETE CASCADE,
  INDEX resource_link_by_key (portal_id, name, lang),
  INDEX resource_links_by_resource (resource_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE polls (
  id        INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name      VARCHAR(255) NOT NULL,
  scope     VARCHAR(255) NOT NULL,
  lang      VARCHAR(5)   NOT NULL,
  questions TEXT         NOT NULL,
  greeting  VARCHAR(512) NOT NULL,
  updated   TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE (name, scope, lang)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE poll_links (
  id          INT AUTO_INCREMENT NOT NULL PRIMARY KEY,
  poll_id     INT                NOT NULL,
  portal_id   INT                NOT NULL,
  lang        VARCHAR(5)         NOT NULL,
  schedule_id INT,
  updated     TIMESTAMP          NOT NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE (poll_id, portal_id, lang, schedule_id),
  FOREIGN KEY (portal_id) REFERENCES portals (id) ON DELETE CASCADE,
  FOREIGN KEY (schedule_id) REFERENCES schedules (id) ON DELETE CASCADE,
  FOREIGN KEY (poll_id) REFERENCES polls (id) ON DELETE CASCADE,
  INDEX poll_link_by_key (portal_id, lang),
  INDEX poll_links_by_poll (poll_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE poll_stat_session (
  id        INT         NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user      VARCHAR(64) NOT NULL,
  poll_id   INT         NOT NULL,
  timestamp TIMESTAMP   NOT NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE (user, poll_id),
  FOREIGN KEY (poll_id) REFERENCES polls (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE poll_stat_count (
  poll_id     INT NOT NULL,
  question_id INT NOT NULL,
  count       INT NOT NULL,
  PRIMARY KEY (poll_id, question_id),
  FOREIGN KEY (poll_id) REFERENCES polls (id) ON DELETE CASCADE,
  INDEX poll_id_count_idx (poll_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE poll_stat_option (
  id          INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  session_id  INT NOT NULL,
  poll_id     INT NOT NULL,
  question_id INT NOT NULL,
  option_id   INT NOT NULL,
  FOREIGN KEY (session_id) REFERENCES poll_stat_session (id) ON DELETE CASCADE,
  FOREIGN KEY (poll_id) REFERENCES polls (id) ON DELETE CASCADE,
  INDEX poll_answer_by_poll_id (poll_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE poll_stat_text (
  id          INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
  session_id  INT          NOT NULL,
  poll_id     INT          NOT NULL,
  question_id INT          NOT NULL,
  text        VARCHAR(255) NOT NULL,
  FOREIGN KEY (session_id) REFERENCES poll_stat_session (id) ON DELETE CASCADE,
  FOREIGN KEY (poll_id) REFERENCES polls (id) ON DELETE CASCADE,
  INDEX poll_id_text_idx (poll_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE payments_sberbank (
  order_number VARCHAR(30)  NOT NULL PRIMARY KEY,
  order_id     VARCHAR(36)  NOT NULL,
  phone        VARCHAR(16)  NOT NULL,
  portal       VARCHAR(255) NOT NULL,
  tariff       VARCHAR(255) NOT NULL,
  date         TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP,
  amount       FLOAT        NOT NULL,
  status       TINYINT      NOT NULL,
  INDEX payments_sberbank_by_status (status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE promo_banner_carousel (
  id          INT AUTO_INCREMENT NOT NULL PRIMARY KEY,
  link_name   VARCHAR(64)        NOT NULL,
  portal_id   INT                NOT NULL,
  lang        VARCHAR(5)         NOT NULL,
  schedule_id INT                NULL,
  FOREIGN KEY (portal_id) REFERENCES portals (id) ON DELETE CASCADE,
  FOREIGN KEY (schedule_id) REFERENCES schedules (id) ON DELETE CASCADE,
  UNIQUE (link_name, portal_id, lang, schedule_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE promo_banner_bindings (
  mac               VARCHAR(17) NOT NULL,
  next_banner_index TINYINT     NOT NULL,
  carousel_id       INT         NOT NULL,
  updated           TIMESTAMP   NOT NULL DEFAULT CURRENT_TIMESTAMP,
  FOREIGN KEY (carousel_id) REFERENCES promo_banner_carousel (id) ON DELETE CASCADE,
  UNIQUE (mac, carousel_id),
  INDEX promo_banner_by_updated (updated)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sms_templates_vars (
  template_id INT          NOT NULL,
  portal_id   INT          NOT NULL,
  lang        VARCHAR(5)   NOT NULL,
  var_name    VARCHAR(64)  NOT NULL,
  var_value   VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (template_id, portal_id, lang, var_name),
  FOREIGN KEY (portal_id) REFERENCES portals (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Rows of portal_id 0 are the defaults of every portal.
CREATE TABLE auth_button_defaults (
  portal_id       INT         NOT NULL DEFAULT 0,
  button_id       VARCHAR(64) NOT NULL,
  position        INT         NOT NULL DEFAULT 99 COMMENT 'позиция',
  is_always_first BOOLEAN     NOT NULL DEFAULT FALSE COMMENT 'всегда в начале',
  is_always_last  BOOLEAN     NOT NULL DEFAULT FALSE COMMENT 'всегда в конце',
  PRIMARY KEY (portal_id, button_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='Кнопки авторизации - значения по умолчанию';

CREATE TABLE auth_button_labels (
  portal_id INT         NOT NULL DEFAULT 0,
  button_id VARCHAR(64) NOT NULL,
  lang      VARCHAR(5)  NOT NULL COMMENT 'код языка',
  label     VARCHAR(64) NOT NULL,
  PRIMARY KEY (portal_id, button_id, lang),
  FOREIGN KEY (portal_id, button_id) REFERENCES auth_button_defaults (portal_id, button_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='Кнопки авторизации - тексты';

CREATE TABLE version (
  installed_rank INT AUTO_INCREMENT NOT NULL PRIMARY KEY,
  value          VARCHAR(10)        NOT NULL,
  description    VARCHAR(255),
  date           TIMESTAMP          NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE (value)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The SPN tables that spnservice reads and writes, with only the columns its SQL names.
-- Text columns that the code reads with toString() or isEmpty() are NOT NULL DEFAULT ''.
CREATE TABLE IF NOT EXISTS tab_user (
  UID INT NOT NULL,
  UCODE VARCHAR(100) NOT NULL DEFAULT '',
  USERNAME VARCHAR(100) NOT NULL DEFAULT '',
  PASSWORD VARCHAR(100) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS importdeclarationcontrol (
  ImDclCtrl INT NOT NULL PRIMARY KEY,
  referenceNo VARCHAR(50) NOT NULL DEFAULT '',
  declarationNo VARCHAR(50) NOT NULL DEFAULT '',
  currencyCode VARCHAR(3) NOT NULL DEFAULT '',
  arrivalDate DATE NOT NULL,
  cifValueBaht VARCHAR(50) NOT NULL DEFAULT '',
  cifValueForeign VARCHAR(50) NOT NULL DEFAULT '',
  totalTax VARCHAR(50) NOT NULL DEFAULT '',
  totalPaymentAmount VARCHAR(50) NOT NULL DEFAULT '',
  totalDeposit VARCHAR(50) NOT NULL DEFAULT '',
  guaranteeMethod VARCHAR(50) NOT NULL DEFAULT '',
  declStatus VARCHAR(20) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS importdeclarationcontrolinvoice (
  ImDclCtrlInv INT NOT NULL PRIMARY KEY,
  HID INT NOT NULL,
  totalInvoice VARCHAR(50) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS importdeclarationdetail (
  ImDclDt INT NOT NULL PRIMARY KEY,
  HID INT NOT NULL,
  tariffCode VARCHAR(20) NOT NULL DEFAULT '',
  tariffSequence VARCHAR(20) NOT NULL DEFAULT '',
  privilegeCode VARCHAR(20) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS master_imduty (
  tariffclas VARCHAR(20) NOT NULL DEFAULT '',
  tariffseq VARCHAR(20) NOT NULL DEFAULT '',
  privilege VARCHAR(20) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS conf_exchangerate (
  currency VARCHAR(3) NOT NULL,
  baht DOUBLE NOT NULL,
  rate DOUBLE NOT NULL,
  exdate DATE NOT NULL,
  finishdate DATE NOT NULL
);

CREATE TABLE IF NOT EXISTS conf_parameter (
  name VARCHAR(100) NOT NULL,
  value VARCHAR(100) NOT NULL DEFAULT '',
  active VARCHAR(1) NOT NULL DEFAULT ''
);

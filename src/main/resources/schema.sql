CREATE TABLE acc_pccenter_index (pkid SERIAL PRIMARY KEY, code VARCHAR(30), name VARCHAR(100));
CREATE TABLE acc_branch_index (pkid SERIAL PRIMARY KEY, code VARCHAR(30), acc_pccenterid INTEGER);
CREATE TABLE acc_tax_filing_index (pkid SERIAL PRIMARY KEY, pc_center INTEGER, name VARCHAR(100),
  date_start TIMESTAMP, date_end TIMESTAMP, status VARCHAR(20));
CREATE TABLE cust_invoice_index (pkid SERIAL PRIMARY KEY, pc_center INTEGER, branch INTEGER, time_issued TIMESTAMP,
  total_amt NUMERIC(17,2), tax_amt NUMERIC(17,2), outstanding_amt NUMERIC(17,2));
CREATE TABLE cust_credit_memo_index (pkid SERIAL PRIMARY KEY, invoice INTEGER, time_issued TIMESTAMP,
  amount NUMERIC(17,2), tax_amt NUMERIC(17,2), userid INTEGER);

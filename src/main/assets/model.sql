-- Tables of the entities (eu.ralsaren.pantheonra.entity): one row per entity, the id column as
-- primary key. Written from the columns each entity stores. Run by DbHelper.onCreate.
CREATE TABLE tRA_BillTaxGroup (
    tax_group_id INTEGER PRIMARY KEY AUTOINCREMENT,
    tax_group_uid TEXT,
    code TEXT,
    tax_group_ref TEXT,
    is_active TEXT,
    sync_status TEXT,
    taxes TEXT
);
CREATE TABLE tRA_BillTaxGroupTax (
    tax_group_id INTEGER,
    tax_id INTEGER
);
CREATE TABLE tRA_CashReg (
    journal_id INTEGER PRIMARY KEY AUTOINCREMENT,
    sync_status TEXT,
    journal_uid TEXT,
    tz INTEGER,
    start_uts TEXT,
    end_uts TEXT,
    initial_amount INTEGER,
    cash_left_in_register INTEGER,
    total_revenue INTEGER,
    cash_revenue INTEGER,
    shift TEXT,
    anDocTypeId INTEGER,
    anJournalNum INTEGER,
    acDocType TEXT,
    acKey TEXT
);
CREATE TABLE tRA_ComConfiguration (
    ROWID INTEGER PRIMARY KEY AUTOINCREMENT,
    sync_status TEXT,
    name TEXT,
    device_uid TEXT,
    configuration_group TEXT,
    description TEXT,
    text_value TEXT
);
CREATE TABLE tRA_ComPicture (
    picture_id INTEGER PRIMARY KEY AUTOINCREMENT,
    sync_status TEXT,
    picture_uid TEXT,
    name TEXT,
    path TEXT,
    blob TEXT
);
CREATE TABLE tRA_ComPrintText (
    print_text_id INTEGER PRIMARY KEY AUTOINCREMENT,
    print_text_uid TEXT,
    text TEXT,
    parameters_json TEXT,
    is_active TEXT,
    sync_status TEXT,
    canceled TEXT,
    invoice_types TEXT,
    payment_types TEXT,
    show_as_note TEXT
);
CREATE TABLE tRA_CompanyUnit (
    company_unit_id INTEGER PRIMARY KEY AUTOINCREMENT,
    company_unit_uid TEXT,
    company_unit_ref TEXT,
    description TEXT,
    street TEXT,
    street_num TEXT,
    zip_code TEXT,
    town TEXT,
    region TEXT,
    other_types_of_unit_desc TEXT,
    working_hours TEXT,
    activation_uts TEXT,
    is_active TEXT,
    has_pending_requests TEXT,
    acCadastralNumber TEXT,
    acBuildingNumber TEXT,
    acBuildingSectionNumber TEXT,
    acPremiseType TEXT,
    sync_status TEXT
);
CREATE TABLE tRA_ExchangePackage (
    exchange_package_id INTEGER PRIMARY KEY AUTOINCREMENT,
    package_invoice_link TEXT,
    streams TEXT,
    exchange_package_uid TEXT,
    creation_time TEXT,
    type TEXT,
    name TEXT,
    note TEXT,
    sync_to_pantheon TEXT,
    partner_id INTEGER,
    document_ref TEXT,
    document_num INTEGER,
    sync_status TEXT
);
CREATE TABLE tRA_ExchangeStreams (
    exchange_streams_id INTEGER PRIMARY KEY AUTOINCREMENT,
    exchange_streams_uid TEXT,
    creation_time TEXT,
    type TEXT,
    name TEXT,
    url TEXT,
    sync_status TEXT
);
CREATE TABLE tRA_FiscalWorkPlaceCash (
    cash_deposit_id INTEGER PRIMARY KEY AUTOINCREMENT,
    cash_deposit_uid TEXT,
    anAmount INTEGER,
    acOperation TEXT,
    acFCDC TEXT,
    acSubseqDelivType TEXT,
    adDateTime TEXT,
    device_id INTEGER,
    is_registered TEXT,
    sync_status TEXT
);
CREATE TABLE tRA_Inventory (
    inventory_id INTEGER PRIMARY KEY AUTOINCREMENT,
    inventory_uid TEXT,
    inventory_ref TEXT,
    inventory_number INTEGER,
    inventory_date_start TEXT,
    inventory_date_confirm TEXT,
    device_id INTEGER,
    user_id INTEGER,
    user_name TEXT,
    warehouse_id INTEGER,
    sync_status TEXT
);
CREATE TABLE tRA_InventoryItem (
    inventory_item_id INTEGER PRIMARY KEY AUTOINCREMENT,
    inventory_item_uid TEXT,
    inventory_id INTEGER,
    product_id INTEGER,
    warehouse_item_id INTEGER,
    product_name TEXT,
    measure_name TEXT,
    quantity_stock INTEGER,
    quantity INTEGER,
    surplus INTEGER,
    deficit INTEGER,
    sync_status TEXT
);
CREATE TABLE tRA_LinkMoveItemOrderItem (
    link_move_item_order_item_id INTEGER PRIMARY KEY AUTOINCREMENT,
    link_move_item_order_item_uid TEXT,
    invoice_item_id INTEGER,
    order_item_id INTEGER,
    sync_status TEXT
);
CREATE TABLE tRA_LinkPackageInvoice (
    link_package_invoice_id INTEGER PRIMARY KEY AUTOINCREMENT,
    invoice_id INTEGER,
    exchange_package_id INTEGER,
    sync_status TEXT
);
CREATE TABLE tRA_LinkPackageStreams (
    link_package_streams_id INTEGER PRIMARY KEY AUTOINCREMENT,
    exchange_streams_id INTEGER,
    exchange_package_id INTEGER,
    sync_status TEXT
);
CREATE TABLE tRA_LogFiskal (
    fiskal_log_id INTEGER PRIMARY KEY AUTOINCREMENT,
    fiskal_log_uid TEXT,
    request_type TEXT,
    request_ref TEXT,
    response_ref TEXT,
    request_uts TEXT,
    response_uts TEXT,
    tz INTEGER,
    invoice_id INTEGER,
    zki TEXT,
    jir TEXT,
    error_count INTEGER,
    error_code TEXT,
    error_message TEXT,
    request TEXT,
    response TEXT,
    sync_status TEXT
);
CREATE TABLE tRA_LogPartnerData (
    log_partner_data_id INTEGER PRIMARY KEY AUTOINCREMENT,
    log_partner_data_uid TEXT,
    user_id INTEGER,
    partner_id INTEGER,
    log_uts TEXT,
    user_name TEXT,
    partner_name TEXT,
    sync_status TEXT
);
CREATE TABLE tRA_LogUser (
    log_user_id INTEGER PRIMARY KEY AUTOINCREMENT,
    log_user_uid TEXT,
    user_id INTEGER,
    user_name TEXT,
    session_start_uts TEXT,
    session_end_uts TEXT,
    sync_status TEXT
);
CREATE TABLE tRA_Move (
    invoice_id INTEGER PRIMARY KEY AUTOINCREMENT,
    invoice_items TEXT,
    invoice_taxes TEXT,
    payment_types TEXT,
    subject TEXT,
    invoice_uid TEXT,
    invoice_ref TEXT,
    partner_id INTEGER,
    warehouse_id INTEGER,
    user_id INTEGER,
    journal_id INTEGER,
    company_unit_id INTEGER,
    device_id INTEGER,
    canceled_by_invoice_id INTEGER,
    invoice_num INTEGER,
    invoice_type TEXT,
    invoice_uts TEXT,
    zki_code TEXT,
    jir_code TEXT,
    is_in_pdv TEXT,
    is_paid TEXT,
    is_delivered TEXT,
    is_warehouse_updated TEXT,
    is_canceled TEXT,
    total_amount INTEGER,
    total_amount_fee INTEGER,
    total_tax INTEGER,
    total_amount_with_tax INTEGER,
    paid_amount INTEGER,
    note TEXT,
    delivery_uts TEXT,
    payment_uts TEXT,
    order_number TEXT,
    discount_factor INTEGER,
    acKey TEXT,
    anDocTypeId INTEGER,
    acDept TEXT,
    anCurrencyId INTEGER,
    anFxRate INTEGER,
    is_printed TEXT,
    adVKRInvoiceDate TEXT,
    acVKRInvoiceNumber TEXT,
    acVKRSetNumber TEXT,
    acVKRSerialNumber TEXT,
    paragon_invoice_number TEXT,
    invoice_language TEXT,
    is_archived VARCHAR(1) NOT NULL DEFAULT 'N',
    sync_status TEXT,
    corrective_of_invoice_id INTEGER,
    is_error_corrective TEXT,
    corrective_original_zki_code TEXT,
    corrective_original_uts TEXT,
    referenced_invoice_id INTEGER
);
CREATE TABLE tRA_MoveCash (
    invoice_payment_type_id INTEGER PRIMARY KEY AUTOINCREMENT,
    invoice_id INTEGER,
    payment_type_id INTEGER,
    payment_type_name TEXT,
    invoice_payment_type_uts TEXT,
    payment_number TEXT,
    amount INTEGER,
    return_amount INTEGER,
    cardProcessorDevice TEXT,
    sn TEXT,
    tn TEXT,
    bn TEXT,
    cn TEXT,
    ac TEXT,
    tid TEXT,
    mid TEXT,
    date TEXT,
    time TEXT,
    emv TEXT,
    signatureLinePrintFlag TEXT,
    cardDataSource TEXT,
    transactionFlag TEXT,
    sync_status TEXT
);
CREATE TABLE tRA_MoveCopy (
    anMoveCopyId INTEGER PRIMARY KEY AUTOINCREMENT,
    acMoveCopyUid TEXT,
    invoice_id INTEGER,
    anCopyNumber INTEGER,
    adCopyDatetime TEXT,
    sync_status TEXT
);
CREATE TABLE tRA_MoveItem (
    invoice_item_id INTEGER PRIMARY KEY AUTOINCREMENT,
    invoice_item_uid TEXT,
    invoice_id INTEGER,
    product_id INTEGER,
    tax_group_id INTEGER,
    product_name TEXT,
    quantity INTEGER,
    original_price INTEGER,
    original_price_fee INTEGER,
    original_price_with_tax INTEGER,
    original_price_commission INTEGER,
    price INTEGER,
    price_with_tax INTEGER,
    total_price_with_tax INTEGER,
    discount_factor INTEGER,
    tax_factor TEXT,
    measure_ref TEXT,
    anPrice INTEGER,
    acNote TEXT,
    returned_quantity INTEGER,
    sync_status TEXT
);
CREATE TABLE tRA_MoveSubject (
    move_subject_id INTEGER PRIMARY KEY AUTOINCREMENT,
    sync_status TEXT,
    move_subject_uid TEXT,
    invoice_id INTEGER,
    partner_id INTEGER,
    name TEXT,
    address TEXT,
    vat_number TEXT,
    transaction_reference_number TEXT
);
CREATE TABLE tRA_MoveTax (
    invoice_tax_id INTEGER PRIMARY KEY AUTOINCREMENT,
    invoice_tax_uid TEXT,
    invoice_id INTEGER,
    tax_id INTEGER,
    base_amount INTEGER,
    tax_amount INTEGER,
    sync_status TEXT
);
CREATE TABLE tRA_MoveVetInsurance (
    move_vet_insurance_id INTEGER PRIMARY KEY AUTOINCREMENT,
    move_vet_insurance_uid TEXT,
    invoice_id INTEGER,
    insurance_name TEXT,
    insurance_policy_number TEXT,
    insurance_amount INTEGER,
    insurance_factor INTEGER,
    sync_status TEXT
);
CREATE TABLE tRA_Move_Undo (
    invoice_change_id INTEGER PRIMARY KEY AUTOINCREMENT,
    invoice_change_uid TEXT,
    invoice_id INTEGER,
    change_uts TEXT,
    change_parameter TEXT,
    old_value TEXT,
    new_value TEXT,
    user_id INTEGER,
    user_name TEXT,
    sync_status TEXT,
    version_uts TEXT
);
CREATE TABLE tRA_Order (
    order_id INTEGER PRIMARY KEY AUTOINCREMENT,
    order_ref TEXT,
    partner_id INTEGER,
    prsn3_id INTEGER,
    warehouse_id INTEGER,
    user_id INTEGER,
    clerk_id INTEGER,
    company_unit_id INTEGER,
    device_id INTEGER,
    order_num INTEGER,
    order_type TEXT,
    order_uts TEXT,
    delivery_uts TEXT,
    payment_uts TEXT,
    is_in_pdv TEXT,
    total_amount INTEGER,
    total_amount_fee INTEGER,
    total_tax INTEGER,
    total_amount_with_tax INTEGER,
    discount_factor INTEGER,
    note TEXT,
    anDocTypeId INTEGER,
    acDept TEXT,
    anCurrencyId INTEGER,
    anFxRate INTEGER,
    acKey TEXT,
    order_uid TEXT,
    sync_status TEXT
);
CREATE TABLE tRA_OrderItem (
    order_item_id INTEGER PRIMARY KEY AUTOINCREMENT,
    sync_status TEXT,
    order_item_uid TEXT,
    order_id INTEGER,
    product_id INTEGER,
    tax_group_id INTEGER,
    product_name TEXT,
    product_upc_code TEXT,
    quantity INTEGER,
    quantity_delivered INTEGER,
    original_price INTEGER,
    original_price_fee INTEGER,
    original_price_with_tax INTEGER,
    original_price_commission INTEGER,
    price INTEGER,
    price_with_tax INTEGER,
    total_price_with_tax INTEGER,
    discount_factor INTEGER,
    delivery_uts TEXT,
    tax_factor TEXT,
    measure_ref TEXT,
    anPrice INTEGER,
    acNote TEXT
);
CREATE TABLE tRA_RSMoveData (
    rs_move_data_id INTEGER PRIMARY KEY AUTOINCREMENT,
    rs_move_data_uid TEXT,
    invoice_id INTEGER,
    invoice_number INTEGER,
    sync_status TEXT
);
CREATE TABLE tRA_RefPosDevice (
    device_id INTEGER PRIMARY KEY AUTOINCREMENT,
    device_uid TEXT,
    device_number INTEGER,
    company_unit_id INTEGER,
    expiry_date TEXT
);
CREATE TABLE tRA_RefPosDeviceEnu (
    enu_device_id INTEGER PRIMARY KEY AUTOINCREMENT,
    enu_device_uid TEXT,
    pib TEXT,
    business_premise_code TEXT,
    enu_number TEXT,
    software_code TEXT,
    software_maintainer TEXT,
    valid_from TEXT,
    valid_to TEXT,
    type TEXT,
    enu_code TEXT,
    is_active TEXT,
    has_pending_requests TEXT,
    device_id INTEGER,
    sync_status TEXT
);
CREATE TABLE tRA_SecGroupPermission (
    group_id INTEGER,
    permission_id INTEGER
);
CREATE TABLE tRA_SecPermission (
    permission_id INTEGER PRIMARY KEY AUTOINCREMENT,
    permission_uid TEXT,
    permission_name TEXT,
    description TEXT
);
CREATE TABLE tRA_SecSession (
    user_id INTEGER PRIMARY KEY AUTOINCREMENT,
    session_start_uts TEXT,
    session_end_uts TEXT
);
CREATE TABLE tRA_SetCountry (
    anCountryId INTEGER PRIMARY KEY AUTOINCREMENT,
    acCountryUid TEXT,
    acCountry TEXT,
    acCountryCode TEXT,
    acCountryCode2 TEXT,
    adTimeIns TEXT,
    anUserIns INTEGER,
    adTimeChg TEXT,
    anUserChg INTEGER,
    sync_status TEXT
);
CREATE TABLE tRA_SetCurrency (
    anCurrencyId INTEGER PRIMARY KEY AUTOINCREMENT,
    sync_status TEXT,
    acCurrencyUid TEXT,
    acCurrency TEXT,
    acName TEXT,
    adTimeIns TEXT,
    anUserIns INTEGER,
    adTimeChg TEXT,
    anUserChg INTEGER
);
CREATE TABLE tRA_SetDocType (
    anDocTypeId INTEGER PRIMARY KEY AUTOINCREMENT,
    sync_status TEXT,
    acDocTypeUid TEXT,
    acDocType TEXT,
    acDept TEXT,
    anDevice_id INTEGER,
    acType TEXT,
    acName TEXT
);
CREATE TABLE tRA_SetItem (
    product_id INTEGER PRIMARY KEY AUTOINCREMENT,
    product_uid TEXT,
    product_category_id INTEGER,
    measure_id INTEGER,
    tax_group_id INTEGER,
    code TEXT,
    name TEXT NOT NULL,
    price INTEGER,
    price_fee INTEGER,
    price_with_tax INTEGER,
    price_commission INTEGER,
    min_stock INTEGER,
    is_track_warehouse TEXT,
    is_whole TEXT,
    is_composite TEXT,
    is_for_sale TEXT,
    picture_id INTEGER,
    upc_code TEXT,
    sync_status TEXT,
    is_active TEXT,
    default_quantity INTEGER,
    is_scale TEXT,
    setItemType_id INTEGER,
    anPrice INTEGER,
    is_visible TEXT,
    sort INTEGER,
    note TEXT,
    product_parts TEXT
);
CREATE TABLE tRA_SetItemCateg (
    product_category_id INTEGER PRIMARY KEY AUTOINCREMENT,
    sync_status TEXT,
    product_category_uid TEXT,
    code TEXT,
    name TEXT,
    is_visible TEXT
);
CREATE TABLE tRA_SetItemType (
    setItemType_id INTEGER PRIMARY KEY AUTOINCREMENT,
    setItemType_uid TEXT,
    acSetOfItem TEXT,
    acType TEXT,
    acName TEXT,
    sync_status TEXT
);
CREATE TABLE tRA_SetPayMet (
    payment_type_id INTEGER PRIMARY KEY AUTOINCREMENT,
    payment_type_uid TEXT,
    code TEXT,
    name TEXT,
    payment_method TEXT,
    picture_id INTEGER,
    picture TEXT,
    discount_factor INTEGER,
    sync_status TEXT
);
CREATE TABLE tRA_SetPostCode (
    anPostId INTEGER PRIMARY KEY AUTOINCREMENT,
    acPostUid TEXT,
    acCountryId INTEGER,
    acPost TEXT,
    acName TEXT,
    adTimeIns TEXT,
    anUserIns INTEGER,
    adTimeChg TEXT,
    anUserChg INTEGER,
    sync_status TEXT
);
CREATE TABLE tRA_SetProdSt (
    product_part_id INTEGER PRIMARY KEY AUTOINCREMENT,
    product_id TEXT,
    child_product_id TEXT,
    measure_id TEXT,
    quantity INTEGER
);
CREATE TABLE tRA_SetRSItemData (
    rs_item_data_id INTEGER PRIMARY KEY AUTOINCREMENT,
    rs_item_data_uid TEXT,
    product_id INTEGER,
    plu INTEGER,
    printer_sync_status TEXT,
    sync_status TEXT
);
CREATE TABLE tRA_SetSubj (
    partner_id INTEGER PRIMARY KEY AUTOINCREMENT,
    oib TEXT,
    partner_uid TEXT,
    fiscal_number TEXT,
    code TEXT,
    name TEXT NOT NULL,
    first_name TEXT,
    last_name TEXT,
    street TEXT,
    street_num TEXT,
    zip_code TEXT,
    town TEXT,
    region TEXT,
    is_vat TEXT,
    margin INTEGER,
    email TEXT,
    is_active TEXT,
    acBuyer TEXT,
    acSupplier TEXT,
    acWarehouse TEXT,
    acDept TEXT,
    anCountryId INTEGER,
    right_to_forget TEXT,
    sync_status TEXT
);
CREATE TABLE tRA_SetSubjUser (
    clerk_id INTEGER PRIMARY KEY AUTOINCREMENT,
    clerk_uid TEXT,
    partner_id INTEGER,
    user_id INTEGER,
    sync_status TEXT
);
CREATE TABLE tRA_SetTax (
    tax_id INTEGER PRIMARY KEY AUTOINCREMENT,
    tax_uid TEXT,
    code TEXT,
    tax_ref TEXT,
    factor INTEGER,
    tax_type TEXT,
    sync_status TEXT,
    rs_tax_type TEXT
);
CREATE TABLE tRA_SetRSTaxType (
    tax_id INTEGER PRIMARY KEY,
    rs_tax_type TEXT
);
CREATE TABLE tRA_SetUM (
    measure_id INTEGER PRIMARY KEY AUTOINCREMENT,
    sync_status TEXT,
    measure_uid TEXT,
    code TEXT,
    measure_ref TEXT,
    name TEXT,
    unit TEXT,
    quantity INTEGER
);
CREATE TABLE tRA_SetUser (
    user_id INTEGER PRIMARY KEY AUTOINCREMENT,
    user_uid TEXT,
    code TEXT,
    user_name TEXT,
    domain_name TEXT,
    display_name TEXT,
    oib TEXT,
    password TEXT,
    email TEXT,
    anUserId INTEGER,
    usersite_username TEXT,
    pin TEXT,
    is_active TEXT,
    created_at TEXT,
    is_gdpr TEXT,
    operator_code TEXT,
    sync_status TEXT,
    groups TEXT,
    children TEXT
);
CREATE TABLE tRA_SetUserGroup (
    user_id INTEGER,
    group_id INTEGER
);
CREATE TABLE tRA_SetUserUser (
    parent_user_id INTEGER,
    child_user_id INTEGER
);
CREATE TABLE tRA_Stock (
    warehouse_item_id INTEGER PRIMARY KEY AUTOINCREMENT,
    warehouse_item_uid TEXT,
    warehouse_id INTEGER,
    product_id INTEGER,
    quantity INTEGER,
    sync_status TEXT
);
CREATE TABLE tRA_Table (
    table_id INTEGER PRIMARY KEY AUTOINCREMENT,
    table_uid TEXT,
    table_name TEXT,
    user_id INTEGER
);
CREATE TABLE tRA_TableInvoice (
    table_id INTEGER,
    invoice_id INTEGER
);
CREATE TABLE tRA_TableItem (
    table_item_id INTEGER PRIMARY KEY AUTOINCREMENT,
    table_item_uid TEXT,
    table_id INTEGER,
    product_id INTEGER,
    total_quantity INTEGER,
    partial_quantity INTEGER
);
CREATE TABLE tRA_UserGroup (
    group_id INTEGER PRIMARY KEY AUTOINCREMENT,
    group_uid TEXT,
    group_name TEXT,
    display_name TEXT
);
CREATE TABLE tRA_RefPosCounter (
    device_id TEXT,
    counter_name TEXT,
    business_year INTEGER,
    counter_value INTEGER
);
CREATE TABLE tRA_Announcement (
    anAnnouncementId INTEGER PRIMARY KEY AUTOINCREMENT,
    acAnnouncementUid TEXT,
    acType TEXT,
    acText TEXT,
    adStartDate TEXT,
    adEndDate TEXT,
    isRead TEXT,
    sync_status TEXT
);

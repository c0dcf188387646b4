-- Sample apply SQL of patch 36000004
exec dbms_stats.gather_dictionary_stats;
